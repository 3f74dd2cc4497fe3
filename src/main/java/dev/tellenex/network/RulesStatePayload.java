/*
 * Carries four rule flags as a versioned custom packet payload. The codec writes a VarInt protocol
 * version and then the flags in component order, and decode reads them back in that same order, so
 * reordering either side breaks the wire format. The decoder and the compact constructor both
 * refuse any version other than 1. The decoder throws DecoderException before building the record,
 * and direct construction throws IllegalArgumentException.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RulesStatePayload(
        int protocolVersion,
        boolean showCoordinates,
        boolean showNameTags,
        boolean invisibleItemFrames,
        boolean moderatorBypass
) implements CustomPacketPayload {
    public static final int CURRENT_PROTOCOL_VERSION = 1;
    public static final Type<RulesStatePayload> TYPE = new Type<>(Tellenex.id("rules_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RulesStatePayload> CODEC = new StreamCodec<>() {
        @Override
        public RulesStatePayload decode(RegistryFriendlyByteBuf buffer) {
            // The version is read first, so a packet with an unknown layout fails before any flag
            // bytes are read.
            int version = buffer.readVarInt();
            if (version != CURRENT_PROTOCOL_VERSION) {
                throw new DecoderException(
                        "Unsupported rules-state protocol: " + version
                );
            }
            return new RulesStatePayload(
                    version,
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, RulesStatePayload payload) {
            buffer.writeVarInt(payload.protocolVersion());
            buffer.writeBoolean(payload.showCoordinates());
            buffer.writeBoolean(payload.showNameTags());
            buffer.writeBoolean(payload.invisibleItemFrames());
            buffer.writeBoolean(payload.moderatorBypass());
        }
    };

    /**
     * This also guards locally built payloads, so a record holding a version other than 1 can
     * never reach encode.
     */
    public RulesStatePayload {
        if (protocolVersion != CURRENT_PROTOCOL_VERSION) {
            throw new IllegalArgumentException("Invalid rules-state protocol");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
