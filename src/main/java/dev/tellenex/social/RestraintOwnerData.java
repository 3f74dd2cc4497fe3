/*
 * Holds the UUID and name of a restraint's owner, with a map codec for saved data and a stream
 * codec for the network. The map codec stores the UUID as text under owner_uuid and the name under
 * owner_name. The stream codec writes the UUID, then the name capped at 64 characters. Both
 * decoders build the value through the validating constructor, so they either yield valid data or
 * throw.
 */
package dev.tellenex.social;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record RestraintOwnerData(UUID ownerId, String ownerName) {

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, so a bad owner_uuid fails
     * at decode time.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    public static final Codec<RestraintOwnerData> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    UUID_CODEC.fieldOf("owner_uuid").forGetter(RestraintOwnerData::ownerId),
                    Codec.STRING.fieldOf("owner_name").forGetter(RestraintOwnerData::ownerName)
            ).apply(instance, RestraintOwnerData::new)
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RestraintOwnerData> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RestraintOwnerData decode(RegistryFriendlyByteBuf buffer) {
                    // The 64 cap matches the constructor limit, so any name that passes readUtf
                    // also passes validation unless it is blank.
                    return new RestraintOwnerData(buffer.readUUID(), buffer.readUtf(64));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, RestraintOwnerData value) {
                    buffer.writeUUID(value.ownerId());
                    buffer.writeUtf(value.ownerName(), 64);
                }
            };

    /**
     * Rejects null fields and blank or over-long names; a 65-character name throws here rather
     * than being cut short.
     */
    public RestraintOwnerData {
        if (ownerId == null || ownerName == null || ownerName.isBlank() || ownerName.length() > 64)
            throw new IllegalArgumentException("Invalid restraint owner data");
    }
}
