/*
 * Serverbound request for one PNG, named only by its hash. The constructor validates the hash with
 * PngImageModel.validHash, so decoded and locally built requests obey the same rule.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;
import dev.tellenex.notes.PngImageModel;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Requests a PNG by its hash from the server. */
public record PngRequestPayload(String hash) implements CustomPacketPayload {
	public static final Type<PngRequestPayload> TYPE = new Type<>(Tellenex.id("png_request"));
	public static final StreamCodec<RegistryFriendlyByteBuf, PngRequestPayload> CODEC =
		new StreamCodec<>() {
			@Override
			public PngRequestPayload decode(RegistryFriendlyByteBuf buffer) {
				// Strings longer than 64 characters fail inside readUtf, before the constructor's
				// hash check runs.
				return new PngRequestPayload(buffer.readUtf(64));
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, PngRequestPayload payload) {
				buffer.writeUtf(payload.hash(), 64);
			}
		};

	public PngRequestPayload {
		// Any value validHash rejects makes construction throw, so an invalid request never exists
		// as an object.
		if (!PngImageModel.validHash(hash)) {
			throw new IllegalArgumentException("Invalid PNG hash request");
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
