/*
 * Clientbound slice of a PNG, identified by hash, with its index, the total chunk count and its
 * bytes. The explicit constructor copies the array and then checks every field against the
 * PngImageModel limits. The bytes accessor returns another copy, so the stored array cannot be
 * changed after validation.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;
import dev.tellenex.notes.PngImageModel;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One independently validated slice of a PNG transfer to the client.
 *
 * <p>Every chunk except the last must be exactly full; invalid chunks are rejected immediately.</p>
 */
public record PngTransferChunkPayload(String hash, int chunkIndex, int totalChunks, byte[] bytes) implements CustomPacketPayload {
	public static final Type<PngTransferChunkPayload> TYPE = new Type<>(Tellenex.id("png_transfer_chunk"));
	public static final StreamCodec<RegistryFriendlyByteBuf, PngTransferChunkPayload> CODEC =
		new StreamCodec<>() {
			@Override
			public PngTransferChunkPayload decode(RegistryFriendlyByteBuf buffer) {
				// readByteArray with a maximum rejects a length prefix above NETWORK_CHUNK_BYTES
				// during decoding, before the array is allocated.
				return new PngTransferChunkPayload(buffer.readUtf(64), buffer.readVarInt(),
					buffer.readVarInt(), buffer.readByteArray(PngImageModel.NETWORK_CHUNK_BYTES));
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, PngTransferChunkPayload payload) {
				buffer.writeUtf(payload.hash(), 64);
				buffer.writeVarInt(payload.chunkIndex());
				buffer.writeVarInt(payload.totalChunks());
				buffer.writeByteArray(payload.bytes());
			}
		};

	public PngTransferChunkPayload(String hash, int chunkIndex, int totalChunks, byte[] bytes) {
		// The copy is made before validation, so changes to the caller's array after this point
		// cannot alter bytes that have already been checked.
		bytes = bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
		// && binds tighter than ||, so the full-size rule applies only to chunks before the last.
		// With totalChunks 3, chunks 0 and 1 must be exactly NETWORK_CHUNK_BYTES long, and chunk 2
		// may be 1 to NETWORK_CHUNK_BYTES long. An empty array is rejected even for the last
		// chunk.
		if (!PngImageModel.validHash(hash) || totalChunks < 1 || totalChunks > PngImageModel.MAX_NETWORK_CHUNKS
			|| chunkIndex < 0 || chunkIndex >= totalChunks || bytes == null || bytes.length < 1
			|| bytes.length > PngImageModel.NETWORK_CHUNK_BYTES || chunkIndex < totalChunks - 1 && bytes.length != PngImageModel.NETWORK_CHUNK_BYTES) {
			throw new IllegalArgumentException("Invalid PNG transfer chunk");
		}
		this.hash = hash;
		this.chunkIndex = chunkIndex;
		this.totalChunks = totalChunks;
		this.bytes = bytes;
	}

	@Override
	public byte[] bytes() {
		// A fresh copy on each call, so callers that modify the result do not affect the payload
		// or what is encoded later.
		return Arrays.copyOf(bytes, bytes.length);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
