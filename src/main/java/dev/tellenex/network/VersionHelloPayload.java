/*
 * Announces a mod version string and a protocol number in a custom packet payload, written as a
 * UTF string of at most 128 chars followed by a VarInt. The decoder only checks that the protocol
 * is at least 1. The compact constructor then refuses a null, blank or over-long version, so a
 * blank string received from the wire fails with IllegalArgumentException.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record VersionHelloPayload(String modVersion, int protocolVersion) implements CustomPacketPayload {
    public static final Type<VersionHelloPayload> TYPE = new Type<>(Tellenex.id("version_hello"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VersionHelloPayload> CODEC = new StreamCodec<>() {
        @Override
        public VersionHelloPayload decode(RegistryFriendlyByteBuf buffer) {
            // The 128-char cap matches both the writer and the constructor's length check.
            String version = buffer.readUtf(128);
            int protocol = buffer.readVarInt();
            if (protocol < 1) {
                throw new DecoderException("Invalid Tellenex protocol version");
            }
            return new VersionHelloPayload(version, protocol);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, VersionHelloPayload payload) {
            buffer.writeUtf(payload.modVersion(), 128);
            buffer.writeVarInt(payload.protocolVersion());
        }
    };

    public VersionHelloPayload {
        if (modVersion == null
                || modVersion.isBlank()
                || modVersion.length() > 128
                || protocolVersion < 1) {
            throw new IllegalArgumentException("Invalid version hello");
        }
    }

    /**
     * Always stamps protocol 2, whatever the other payloads' version constants are. The given
     * version string still goes through the constructor's checks.
     */
    public static VersionHelloPayload current(String modVersion) {
        return new VersionHelloPayload(modVersion, 2);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
