/*
 * Reports an authentication outcome under protocol version 2, together with the server identity,
 * account identity and device hash it applies to. The status travels as the ordinal of the Status
 * enum, so both sides must share the same constant order. The field order on the wire is version,
 * status ordinal, then the three strings.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AuthStatusPayload(
        int protocolVersion,
        Status status,
        String serverIdentity,
        String accountIdentity,
        String deviceHash) implements CustomPacketPayload {
    public static final Type<AuthStatusPayload> TYPE = new Type<>(Tellenex.id("auth_status"));

    /**
     * Constant order is part of the wire format: inserting or reordering constants changes which
     * status an encoded ordinal means; for example, ordinal 3 currently decodes to FAILED.
     */
    public enum Status {
        AUTHENTICATED,
        UNKNOWN_DEVICE,
        BINDING_SUCCESS,
        FAILED,
        EXPIRED,
        RATE_LIMITED,
        REVOKED
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, AuthStatusPayload> CODEC = new StreamCodec<>() {
        @Override
        public AuthStatusPayload decode(RegistryFriendlyByteBuf buffer) {
            int version = buffer.readVarInt();
            if (version != 2) {
                throw new DecoderException("Unsupported auth protocol");
            }
            int ordinal = buffer.readVarInt();
            // With the current seven constants, an ordinal outside 0 to 6 is rejected before
            // indexing values(), so a bad value ends in a DecoderException instead of an
            // ArrayIndexOutOfBoundsException.
            if (ordinal < 0 || ordinal >= Status.values().length) {
                throw new DecoderException("Invalid auth status");
            }
            return new AuthStatusPayload(
                    version,
                    Status.values()[ordinal],
                    buffer.readUtf(256),
                    buffer.readUtf(64),
                    buffer.readUtf(64));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AuthStatusPayload payload) {
            buffer.writeVarInt(payload.protocolVersion());
            buffer.writeVarInt(payload.status().ordinal());
            buffer.writeUtf(payload.serverIdentity(), 256);
            buffer.writeUtf(payload.accountIdentity(), 64);
            buffer.writeUtf(payload.deviceHash(), 64);
        }
    };

    public AuthStatusPayload {
        // Unlike the challenge and hello payloads, the device hash here is only capped at 64
        // characters, so an empty or non-hex hash is accepted.
        if (protocolVersion != 2
                || status == null
                || serverIdentity == null
                || serverIdentity.length() > 256
                || accountIdentity == null
                || accountIdentity.length() > 64
                || deviceHash == null
                || deviceHash.length() > 64) {
            throw new IllegalArgumentException("Invalid auth status payload");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
