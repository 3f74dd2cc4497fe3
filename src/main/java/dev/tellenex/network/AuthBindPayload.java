/*
 * Carries a binding code of at most 32 characters under auth protocol version 2 as a custom packet
 * payload. The stream codec writes the version as a VarInt followed by the code, and reads them
 * back in the same order.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AuthBindPayload(int protocolVersion, String bindingCode) implements CustomPacketPayload {
    public static final Type<AuthBindPayload> TYPE = new Type<>(Tellenex.id("auth_bind"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AuthBindPayload> CODEC = new StreamCodec<>() {
        @Override
        public AuthBindPayload decode(RegistryFriendlyByteBuf buffer) {
            int version = buffer.readVarInt();
            // The version is checked before the code is read, so an unsupported version stops
            // decoding with a DecoderException instead of parsing bytes laid out for another
            // format.
            if (version != 2) {
                throw new DecoderException("Unsupported auth protocol");
            }
            return new AuthBindPayload(version, buffer.readUtf(32));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AuthBindPayload payload) {
            buffer.writeVarInt(payload.protocolVersion());
            buffer.writeUtf(payload.bindingCode(), 32);
        }
    };

    public AuthBindPayload {
        if (protocolVersion != 2 || bindingCode == null || bindingCode.length() > 32) {
            throw new IllegalArgumentException("Invalid auth bind payload");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
