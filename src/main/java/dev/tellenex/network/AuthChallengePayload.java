/*
 * Describes an auth challenge under protocol version 2: a 32-byte nonce plus a server identity, an
 * account identity and a device hash. These are encoded as the version, the raw nonce, then the
 * three strings. The compact constructor copies and validates every field, and the nonce accessor
 * hands out a copy, so the stored array and callers' arrays stay independent.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AuthChallengePayload(
        int protocolVersion,
        String serverIdentity,
        String accountIdentity,
        String deviceHash,
        byte[] nonce) implements CustomPacketPayload {
    public static final Type<AuthChallengePayload> TYPE = new Type<>(Tellenex.id("auth_challenge"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AuthChallengePayload> CODEC = new StreamCodec<>() {
        @Override
        public AuthChallengePayload decode(RegistryFriendlyByteBuf buffer) {
            int version = buffer.readVarInt();
            if (version != 2) {
                throw new DecoderException("Unsupported auth protocol");
            }
            // The nonce has no length prefix on the wire, so both sides rely on it being exactly
            // 32 bytes, which the constructor enforces before encode ever writes it.
            byte[] nonce = new byte[32];
            buffer.readBytes(nonce);
            return new AuthChallengePayload(
                    version,
                    buffer.readUtf(256),
                    buffer.readUtf(64),
                    buffer.readUtf(64),
                    nonce);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AuthChallengePayload payload) {
            buffer.writeVarInt(payload.protocolVersion());
            buffer.writeBytes(payload.nonce());
            buffer.writeUtf(payload.serverIdentity(), 256);
            buffer.writeUtf(payload.accountIdentity(), 64);
            buffer.writeUtf(payload.deviceHash(), 64);
        }
    };

    public AuthChallengePayload {
        // Copying first means the checks run on, and the record keeps, an array that later changes
        // to the caller's array cannot touch; a null nonce stays null so the check below rejects
        // it.
        nonce = nonce == null ? null : nonce.clone();
        // The device hash must be exactly 64 lowercase hex characters, so for example a
        // 63-character hash or one containing any uppercase letter throws
        // IllegalArgumentException.
        if (protocolVersion != 2
                || nonce == null
                || nonce.length != 32
                || serverIdentity == null
                || serverIdentity.length() > 256
                || accountIdentity == null
                || accountIdentity.length() > 64
                || deviceHash == null
                || !deviceHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid auth challenge payload");
        }
    }

    public byte[] nonce() {
        return nonce.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
