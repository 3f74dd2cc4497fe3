/*
 * Serverbound PNG upload frame: protocol version, an upload UUID carried on every frame, chunk
 * index, total chunk count and bytes. The decoder rejects another version before reading anything
 * further. The compact constructor copies the array and runs validate, which applies the same
 * chunk limits as the transfer chunk, plus the version check and a non-null UUID.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;
import dev.tellenex.notes.PngImageModel;

import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A strict, bounded client-to-server PNG upload frame.
 *
 * <p>Every chunk except the last must be exactly full; invalid frames are rejected on construction.</p>
 */
public record PngUploadChunkPayload(int protocolVersion, UUID uploadId, int chunkIndex, int totalChunks,
                                    byte[] bytes) implements CustomPacketPayload {
	public static final int CURRENT_PROTOCOL_VERSION = 1;
	public static final Type<PngUploadChunkPayload> TYPE = new Type<>(Tellenex.id("png_upload_chunk"));
	public static final StreamCodec<RegistryFriendlyByteBuf, PngUploadChunkPayload> CODEC =
		new StreamCodec<>() {
			@Override
			public PngUploadChunkPayload decode(RegistryFriendlyByteBuf buffer) {
				// The version is read and checked first, so a frame from another version fails
				// before its UUID or bytes are parsed.
				int version = buffer.readVarInt();
				if (version != CURRENT_PROTOCOL_VERSION) {
					throw new DecoderException("Unsupported PNG upload protocol: " + version);
				}
				// Arguments are evaluated left to right, matching the encode order: UUID, index,
				// total, then a length-prefixed array capped at NETWORK_CHUNK_BYTES.
				return new PngUploadChunkPayload(version, buffer.readUUID(), buffer.readVarInt(),
					buffer.readVarInt(), buffer.readByteArray(PngImageModel.NETWORK_CHUNK_BYTES));
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, PngUploadChunkPayload payload) {
				buffer.writeVarInt(payload.protocolVersion());
				// Wire layout: varint version, UUID as two longs, varint index, varint total, then
				// a varint length followed by the bytes.
				buffer.writeUUID(payload.uploadId());
				buffer.writeVarInt(payload.chunkIndex());
				buffer.writeVarInt(payload.totalChunks());
				buffer.writeByteArray(payload.bytes());
			}
		};

	public PngUploadChunkPayload {
		// Reassigning the parameter in a compact constructor means the copy is what gets stored in
		// the field; copying before validate ensures the checked bytes are the stored bytes.
		bytes = bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
		validate(protocolVersion, uploadId, chunkIndex, totalChunks, bytes);
	}

	@Override
	public byte[] bytes() {
		// Returns a copy, so the stored array stays unchanged.
		return Arrays.copyOf(bytes, bytes.length);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void validate(int version, UUID uploadId, int index, int total, byte[] bytes) {
		// For total 1, only index 0 is allowed, and its bytes may be 1 to NETWORK_CHUNK_BYTES long
		// because it is also the last chunk. An index equal to total fails, as does a total above
		// MAX_NETWORK_CHUNKS.
		if (version != CURRENT_PROTOCOL_VERSION || uploadId == null || total < 1 || total > PngImageModel.MAX_NETWORK_CHUNKS
			|| index < 0 || index >= total || bytes == null || bytes.length < 1
			|| bytes.length > PngImageModel.NETWORK_CHUNK_BYTES || index < total - 1 && bytes.length != PngImageModel.NETWORK_CHUNK_BYTES) {
			throw new IllegalArgumentException("Invalid PNG upload chunk");
		}
	}
}
