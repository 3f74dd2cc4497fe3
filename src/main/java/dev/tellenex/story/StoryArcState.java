/*
 * Immutable snapshot of one story arc, decoded from and encoded to saved data through a Mojang
 * Codec. Both constructors end in the canonical one, which checks arc and phase ids and the
 * temperature and hazard values against StoryArcModel, and orders the ticks. manifestedAt compares
 * a game tick with the stored first manifestation tick.
 */
package dev.tellenex.story;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record StoryArcState(
        String arcId,
        String phaseId,
        double temperatureCelsius,
        double hazardStrength,
        boolean paused,
        long startedAtTick,
        long firstManifestationTick,
        long updatedAtTick) {
    /**
     * Decoding goes through the canonical constructor, so invalid stored values throw during
     * decoding; missing hazard_strength, paused and first_manifestation_tick fall back to 1.0,
     * false and 0.
     */
    public static final Codec<StoryArcState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("arc_id").forGetter(StoryArcState::arcId),
            Codec.STRING.fieldOf("phase_id").forGetter(StoryArcState::phaseId),
            Codec.DOUBLE.fieldOf("temperature_celsius").forGetter(StoryArcState::temperatureCelsius),
            Codec.DOUBLE.optionalFieldOf("hazard_strength", 1.0D).forGetter(StoryArcState::hazardStrength),
            Codec.BOOL.optionalFieldOf("paused", false).forGetter(StoryArcState::paused),
            Codec.LONG.fieldOf("started_at_tick").forGetter(StoryArcState::startedAtTick),
            Codec.LONG.optionalFieldOf("first_manifestation_tick", 0L).forGetter(StoryArcState::firstManifestationTick),
            Codec.LONG.fieldOf("updated_at_tick").forGetter(StoryArcState::updatedAtTick)
    ).apply(instance, StoryArcState::new));

    /**
     * Sets the first manifestation tick to startedAtTick, so the arc counts as manifested from its
     * start.
     */
    public StoryArcState(
            final String arcId,
            final String phaseId,
            final double temperatureCelsius,
            final double hazardStrength,
            final boolean paused,
            final long startedAtTick,
            final long updatedAtTick) {
        this(arcId, phaseId, temperatureCelsius, hazardStrength, paused, startedAtTick, startedAtTick, updatedAtTick);
    }

    public StoryArcState(
            final String arcId,
            final String phaseId,
            final double temperatureCelsius,
            final double hazardStrength,
            final boolean paused,
            final long startedAtTick,
            final long firstManifestationTick,
            final long updatedAtTick) {
        // A stored 0 with a positive start means "not recorded" and becomes the start tick:
        // started 5000 with first 0 yields 5000. With started 0 the value stays 0.
        final long manifestationTick = firstManifestationTick == 0L && startedAtTick > 0L
                ? startedAtTick
                : firstManifestationTick;

        if (!StoryArcModel.isKnownArc(arcId)) {
            throw new IllegalArgumentException("Unknown story arc: " + arcId);
        }
        if (!StoryArcModel.isKnownPhase(phaseId)) {
            throw new IllegalArgumentException("Unknown story phase: " + phaseId);
        }
        StoryArcModel.validateTemperature(temperatureCelsius);
        StoryArcModel.validateHazardStrength(hazardStrength);
        // Requires 0 <= startedAtTick <= manifestationTick and startedAtTick <= updatedAtTick;
        // manifestationTick and updatedAtTick are not ordered against each other.
        if (startedAtTick < 0L || manifestationTick < startedAtTick || updatedAtTick < startedAtTick) {
            throw new IllegalArgumentException("Story arc ticks are invalid");
        }

        this.arcId = arcId;
        this.phaseId = phaseId;
        this.temperatureCelsius = temperatureCelsius;
        this.hazardStrength = hazardStrength;
        this.paused = paused;
        this.startedAtTick = startedAtTick;
        this.firstManifestationTick = manifestationTick;
        this.updatedAtTick = updatedAtTick;
    }

    public boolean manifestedAt(final long gameTick) {
        // Inclusive: the arc counts as manifested on the exact first manifestation tick.
        return gameTick >= firstManifestationTick;
    }
}
