/*
 * Tells the peer which mod version and protocol it needs and where a manifest can be fetched.
 * Fields go on the wire in component order: a UTF string of up to 128 chars, a VarInt, then a UTF
 * string of up to 2048 chars. Unlike the other payloads, decode does no checks of its own. Every
 * rule lives in the compact constructor that decode calls, so invalid wire data fails as
 * IllegalArgumentException.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record VersionRequirementPayload(
        String requiredVersion,
        int requiredProtocolVersion,
        String manifestUrl
) implements CustomPacketPayload {
    public static final Type<VersionRequirementPayload> TYPE =
            new Type<>(Tellenex.id("version_requirement"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VersionRequirementPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public VersionRequirementPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new VersionRequirementPayload(
                            buffer.readUtf(128),
                            buffer.readVarInt(),
                            buffer.readUtf(2048)
                    );
                }

                @Override
                public void encode(
                        RegistryFriendlyByteBuf buffer,
                        VersionRequirementPayload payload
                ) {
                    buffer.writeUtf(
                            payload.requiredVersion(),
                            128
                    );
                    buffer.writeVarInt(payload.requiredProtocolVersion());
                    buffer.writeUtf(
                            payload.manifestUrl(),
                            2048
                    );
                }
            };

    public VersionRequirementPayload {
        if (requiredVersion == null
                || requiredVersion.isBlank()
                || requiredVersion.length() > 128
                || requiredProtocolVersion < 1
                || manifestUrl == null
                || !manifestUrl.startsWith("https://")
                || manifestUrl.length() > 2048) {
            throw new IllegalArgumentException("Invalid version requirement");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
