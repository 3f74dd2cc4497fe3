/*
 * Snow counterpart of the ice entry: a dimension id and a long block position, both required under
 * "dimension" and "position". Record equality over both fields drives the change check in the snow
 * store.
 */
package dev.tellenex.climate.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A tracked snow position: dimension ID plus packed block position. */
public record TrackedSnowEntry(String dimensionId, long blockPosition) {
    public static final Codec<TrackedSnowEntry> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.fieldOf("dimension").forGetter(TrackedSnowEntry::dimensionId),
                    Codec.LONG.fieldOf("position").forGetter(TrackedSnowEntry::blockPosition)
            ).apply(instance, TrackedSnowEntry::new));
}
