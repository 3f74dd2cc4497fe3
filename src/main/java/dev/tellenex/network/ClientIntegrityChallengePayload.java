/*
 * Sends an integrity challenge carrying a 64-bit nonce and a server version string, under its own
 * protocol version 1, which is separate from the auth payloads' version 2. Encoding writes the
 * VarInt version, the nonce as a fixed eight-byte long, then the version string capped at 64
 * characters.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientIntegrityChallengePayload(int protocolVersion, long nonce, String serverVersion) implements CustomPacketPayload {
    /**
     * Shared by the codec and the constructor, so changing it changes both what is written and
     * what is accepted.
     */
    public static final int CURRENT_PROTOCOL_VERSION = 1;
    public static final Type<ClientIntegrityChallengePayload> TYPE =
            new Type<>(Tellenex.id("integrity_challenge"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientIntegrityChallengePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public ClientIntegrityChallengePayload decode(RegistryFriendlyByteBuf buffer) {
                    int version = buffer.readVarInt();
                    // The message includes the received version so that a mismatch is visible in
                    // the decoder failure.
                    if (version != CURRENT_PROTOCOL_VERSION) {
                        throw new DecoderException("Unsupported integrity challenge protocol: " + version);
                    }
                    return new ClientIntegrityChallengePayload(
                            version,
                            buffer.readLong(),
                            buffer.readUtf(64));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ClientIntegrityChallengePayload payload) {
                    buffer.writeVarInt(payload.protocolVersion());
                    buffer.writeLong(payload.nonce());
                    buffer.writeUtf(payload.serverVersion(), 64);
                }
            };

    public ClientIntegrityChallengePayload {
        // Any long, including a negative one, is a valid nonce; only the protocol version and the
        // server version string are checked.
        if (protocolVersion != CURRENT_PROTOCOL_VERSION
                || serverVersion == null
                || serverVersion.length() > 64) {
            throw new IllegalArgumentException("Invalid integrity challenge payload");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
