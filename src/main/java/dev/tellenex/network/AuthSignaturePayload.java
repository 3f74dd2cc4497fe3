/*
 * Wraps a 64-byte signature under auth protocol version 2, written as the VarInt version, a VarInt
 * length and the raw signature bytes. The compact constructor clones the array before checking it,
 * and the accessor returns a fresh clone, so the record's copy cannot be changed from outside.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AuthSignaturePayload(int protocolVersion, byte[] signature) implements CustomPacketPayload {
    public static final Type<AuthSignaturePayload> TYPE = new Type<>(Tellenex.id("auth_signature"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AuthSignaturePayload> CODEC = new StreamCodec<>() {
        @Override
        public AuthSignaturePayload decode(RegistryFriendlyByteBuf buffer) {
            int version = buffer.readVarInt();
            if (version != 2) {
                throw new DecoderException("Unsupported auth protocol");
            }
            int signatureLength = buffer.readVarInt();
            // Only a length of 64 is accepted, so the length prefix serves as a format check and
            // the buffer is never asked for a different byte count.
            if (signatureLength != 64) {
                throw new DecoderException("Invalid signature length");
            }
            byte[] signature = new byte[signatureLength];
            buffer.readBytes(signature);
            return new AuthSignaturePayload(version, signature);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AuthSignaturePayload payload) {
            buffer.writeVarInt(payload.protocolVersion());
            buffer.writeVarInt(payload.signature().length);
            buffer.writeBytes(payload.signature());
        }
    };

    public AuthSignaturePayload {
        // A null signature is kept as null here so the check below reports it as an invalid
        // payload rather than failing inside clone().
        signature = signature == null ? null : signature.clone();
        if (protocolVersion != 2
                || signature == null
                || signature.length != 64) {
            throw new IllegalArgumentException("Invalid auth signature payload");
        }
    }

    public byte[] signature() {
        return signature.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
