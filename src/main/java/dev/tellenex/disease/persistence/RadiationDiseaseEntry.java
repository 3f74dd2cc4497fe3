/*
 * Holds one player's persisted radiation dose, between 0 and 1, with a codec that writes the UUID
 * as a string.
 */
package dev.tellenex.disease.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

public record RadiationDiseaseEntry(
    UUID playerId,
    double accumulatedDose
) {
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(
        UUID::fromString,
        UUID::toString
    );

    /**
     * The decoder rejects doses outside 0 to 1 before the constructor runs.
     */
    public static final Codec<RadiationDiseaseEntry> CODEC =
        RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("player_id")
                .forGetter(RadiationDiseaseEntry::playerId),
            Codec.doubleRange(0.0D, 1.0D).fieldOf("accumulated_dose")
                .forGetter(RadiationDiseaseEntry::accumulatedDose)
        ).apply(instance, RadiationDiseaseEntry::new));

    /**
     * Also guards direct construction, so a null player id passed to updateRadiationDose throws
     * here.
     */
    public RadiationDiseaseEntry {
        if (playerId == null
            || !Double.isFinite(accumulatedDose)
            || accumulatedDose < 0.0D
            || accumulatedDose > 1.0D) {
            throw new IllegalArgumentException("Invalid persisted radiation disease state");
        }
    }
}
