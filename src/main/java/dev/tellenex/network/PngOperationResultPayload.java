/*
 * Clientbound outcome of a PNG operation: a success flag, a short lowercase result code, and a
 * hash that is either empty or accepted by PngImageModel.validHash. The codec caps the strings at
 * 32 and 64 characters, and the constructor enforces the stricter content rules.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;
import dev.tellenex.notes.PngImageModel;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Reports the outcome of a PNG operation to the client. */
public record PngOperationResultPayload(boolean success, String code, String hash) implements CustomPacketPayload {
	public static final Type<PngOperationResultPayload> TYPE = new Type<>(Tellenex.id("png_operation_result"));
	public static final StreamCodec<RegistryFriendlyByteBuf, PngOperationResultPayload> CODEC =
		new StreamCodec<>() {
			@Override
			public PngOperationResultPayload decode(RegistryFriendlyByteBuf buffer) {
				// The read limits match the write limits. A decoded string that fits its limit can
				// still be rejected by the constructor, which throws IllegalArgumentException.
				return new PngOperationResultPayload(buffer.readBoolean(), buffer.readUtf(32), buffer.readUtf(64));
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, PngOperationResultPayload payload) {
				buffer.writeBoolean(payload.success());
				buffer.writeUtf(payload.code(), 32);
				buffer.writeUtf(payload.hash(), 64);
			}
		};

	public PngOperationResultPayload {
		// The null checks come first so matches is never called on null. For example, the code
		// "ok" passes, but "OK" and "a" fail; an empty hash is accepted without calling validHash.
		if (code == null || hash == null || !code.matches("[a-z_]{2,32}")
			|| !(hash.isEmpty() || PngImageModel.validHash(hash))) {
			throw new IllegalArgumentException("Invalid PNG operation result");
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
