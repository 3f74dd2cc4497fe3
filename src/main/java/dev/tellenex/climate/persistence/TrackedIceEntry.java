/*
 * Pairs a dimension id string with a block position held in one long, and encodes both under
 * required "dimension" and "position" fields. Neither field has a default, so an entry missing
 * either one fails to decode.
 */
package dev.tellenex.climate.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A tracked ice position: dimension ID plus packed block position.
 */
public record TrackedIceEntry(String dimensionId, long blockPosition) {
    public static final Codec<TrackedIceEntry> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.fieldOf("dimension").forGetter(TrackedIceEntry::dimensionId),
                    Codec.LONG.fieldOf("position").forGetter(TrackedIceEntry::blockPosition)
            ).apply(instance, TrackedIceEntry::new));
}
