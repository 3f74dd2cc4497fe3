/*
 * Carries a password challenge for auth protocol version 2: a registration flag, a salt string, an
 * iteration count and a 32-byte nonce, encoded in that order after the version. Validation lives
 * in the compact constructor, so values read off the wire, including the iteration count, are
 * checked only when the decoder builds the record.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AuthPasswordChallengePayload(
        int protocolVersion,
        boolean registration,
        String salt,
        int iterations,
        byte[] nonce) implements CustomPacketPayload {
    public static final Type<AuthPasswordChallengePayload> TYPE =
            new Type<>(Tellenex.id("auth_password_challenge"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AuthPasswordChallengePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public AuthPasswordChallengePayload decode(RegistryFriendlyByteBuf buffer) {
                    int version = buffer.readVarInt();
                    if (version != 2) {
                        throw new DecoderException("Unsupported auth protocol");
                    }
                    boolean registration = buffer.readBoolean();
                    String salt = buffer.readUtf(128);
                    int iterations = buffer.readVarInt();
                    // The nonce is read as exactly 32 raw bytes with no length prefix, mirroring
                    // what encode writes.
                    byte[] nonce = new byte[32];
                    buffer.readBytes(nonce);
                    return new AuthPasswordChallengePayload(
                            version, registration, salt, iterations, nonce);
                }

                @Override
                public void encode(
                        RegistryFriendlyByteBuf buffer,
                        AuthPasswordChallengePayload payload) {
                    buffer.writeVarInt(payload.protocolVersion());
                    buffer.writeBoolean(payload.registration());
                    buffer.writeUtf(payload.salt(), 128);
                    buffer.writeVarInt(payload.iterations());
                    buffer.writeBytes(payload.nonce());
                }
            };

    public AuthPasswordChallengePayload {
        // Iterations must lie between 100,000 and 2,000,000 inclusive: for example 99,999 or
        // 2,000,001 throws, while both bounds pass. The salt is capped at 128 characters to match
        // the codec.
        if (protocolVersion != 2
                || salt == null
                || salt.length() > 128
                || iterations < 100_000
                || iterations > 2_000_000
                || nonce == null
                || nonce.length != 32) {
            throw new IllegalArgumentException("Invalid auth password challenge");
        }
        // The copy is made after validation, which is why the null and length checks above read
        // the caller's array directly; the accessor below copies again, so the stored nonce is
        // never handed out.
        nonce = Arrays.copyOf(nonce, nonce.length);
    }

    public byte[] nonce() { return Arrays.copyOf(nonce, nonce.length); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
