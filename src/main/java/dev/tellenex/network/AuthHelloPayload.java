/*
 * Holds the hello message of auth protocol version 2, carrying an account identity, a device id,
 * public key text and a device hash. It is written as a VarInt version followed by the four
 * strings in that order. The codec checks only the version and the string length caps. The compact
 * constructor adds the null checks and the hash format rule, so a decoded packet with a malformed
 * hash fails there with IllegalArgumentException.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AuthHelloPayload(
        int protocolVersion,
        String accountIdentity,
        String deviceId,
        String publicKey,
        String deviceHash) implements CustomPacketPayload {
    public static final Type<AuthHelloPayload> TYPE = new Type<>(Tellenex.id("auth_hello"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AuthHelloPayload> CODEC = new StreamCodec<>() {
        @Override
        public AuthHelloPayload decode(RegistryFriendlyByteBuf buffer) {
            int version = buffer.readVarInt();
            // Rejecting the version first keeps the reader from interpreting the string fields of
            // an unknown layout.
            if (version != 2) {
                throw new DecoderException("Unsupported auth protocol");
            }
            return new AuthHelloPayload(
                    version,
                    buffer.readUtf(64),
                    buffer.readUtf(64),
                    buffer.readUtf(256),
                    buffer.readUtf(64));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AuthHelloPayload payload) {
            buffer.writeVarInt(payload.protocolVersion());
            buffer.writeUtf(payload.accountIdentity(), 64);
            buffer.writeUtf(payload.deviceId(), 64);
            buffer.writeUtf(payload.publicKey(), 256);
            buffer.writeUtf(payload.deviceHash(), 64);
        }
    };

    public AuthHelloPayload {
        // The length caps match the codec's limits of 64, 64 and 256 characters, and the device
        // hash must be exactly 64 lowercase hex digits.
        if (protocolVersion != 2
                || accountIdentity == null
                || accountIdentity.length() > 64
                || deviceId == null
                || deviceId.length() > 64
                || publicKey == null
                || publicKey.length() > 256
                || deviceHash == null
                || !deviceHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid auth hello payload");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
