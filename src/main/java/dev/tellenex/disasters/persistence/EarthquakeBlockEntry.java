/*
 * Holds the original state of one block an earthquake event changed, identified by event id,
 * dimension id and packed block position, and saves it through a codec of named fields.
 */
package dev.tellenex.disasters.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.world.level.block.state.BlockState;

public record EarthquakeBlockEntry(
    UUID eventId,
    String dimensionId,
    long blockPosition,
    BlockState originalState
) {
    /**
     * UUIDs round-trip through their standard string form.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<EarthquakeBlockEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("event_id").forGetter(EarthquakeBlockEntry::eventId),
            Codec.STRING.fieldOf("dimension").forGetter(EarthquakeBlockEntry::dimensionId),
            Codec.LONG.fieldOf("position").forGetter(EarthquakeBlockEntry::blockPosition),
            BlockState.CODEC.fieldOf("original_state").forGetter(EarthquakeBlockEntry::originalState)
    ).apply(instance, EarthquakeBlockEntry::new));
}
