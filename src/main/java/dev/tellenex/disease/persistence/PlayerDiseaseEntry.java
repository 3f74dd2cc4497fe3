/*
 * Holds one player's persisted infection: the player id, the tick it began, a severity from 0 to 1
 * and a symptom profile from 0 to 0x3f. Its codec writes the UUID as a string and reads a missing
 * profile as 0.
 */
package dev.tellenex.disease.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

public record PlayerDiseaseEntry(
    UUID playerId,
    long infectionStartedAtTick,
    double infectionSeverity,
    int symptomProfile
) {
    /**
     * Round-trips the UUID through its standard hyphenated text form, both when encoding and when
     * decoding.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(
        UUID::fromString,
        UUID::toString
    );

    public static final Codec<PlayerDiseaseEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        UUID_CODEC.fieldOf("player_id").forGetter(PlayerDiseaseEntry::playerId),
        Codec.LONG.fieldOf("infection_started_at_tick")
            .forGetter(PlayerDiseaseEntry::infectionStartedAtTick),
        Codec.doubleRange(0.0D, 1.0D).fieldOf("infection_severity")
            .forGetter(PlayerDiseaseEntry::infectionSeverity),
        Codec.intRange(0, 0x3f).optionalFieldOf("symptom_profile", 0)
            .forGetter(PlayerDiseaseEntry::symptomProfile)
    ).apply(instance, PlayerDiseaseEntry::new));

    /**
     * Gives callers that have no symptom profile a shorter form; it delegates with profile 0.
     */
    public PlayerDiseaseEntry(
        UUID playerId,
        long infectionStartedAtTick,
        double infectionSeverity
    ) {
        this(playerId, infectionStartedAtTick, infectionSeverity, 0);
    }

    /**
     * Runs on every construction, including codec decoding, so no instance can hold a null id, a
     * negative start tick, a NaN or out-of-range severity, or a profile above 0x3f.
     */
    public PlayerDiseaseEntry {
        if (playerId == null
            || infectionStartedAtTick < 0L
            || !Double.isFinite(infectionSeverity)
            || infectionSeverity < 0.0D
            || infectionSeverity > 1.0D
            || symptomProfile < 0
            || symptomProfile > 0x3f) {
            throw new IllegalArgumentException("Invalid persisted player disease state");
        }
    }
}
