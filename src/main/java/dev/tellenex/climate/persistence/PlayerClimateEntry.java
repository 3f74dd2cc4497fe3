/*
 * One player's persisted climate values, with a codec that maps them to named fields and a compact
 * constructor that rejects out-of-range values. The UUID travels as its string form. wet_ticks,
 * severe_heat_ticks and heat_collapsed default to 0, 0 and false when absent, while player_id and
 * body_celsius are required.
 */
package dev.tellenex.climate.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

/**
 * Bounded persisted player climate state.
 */
public record PlayerClimateEntry(UUID playerId, double bodyCelsius, int wetTicks, int severeHeatTicks,
        boolean heatCollapsed) {
    /**
     * A malformed player_id string makes UUID.fromString throw IllegalArgumentException during
     * decoding.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    public static final Codec<PlayerClimateEntry> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    UUID_CODEC.fieldOf("player_id").forGetter(PlayerClimateEntry::playerId),
                    Codec.DOUBLE.fieldOf("body_celsius").forGetter(PlayerClimateEntry::bodyCelsius),
                    Codec.intRange(0, Integer.MAX_VALUE)
                            .optionalFieldOf("wet_ticks", 0)
                            .forGetter(PlayerClimateEntry::wetTicks),
                    Codec.intRange(0, 6000)
                            .optionalFieldOf("severe_heat_ticks", 0)
                            .forGetter(PlayerClimateEntry::severeHeatTicks),
                    Codec.BOOL.optionalFieldOf("heat_collapsed", false)
                            .forGetter(PlayerClimateEntry::heatCollapsed)
            ).apply(instance, PlayerClimateEntry::new));

    /**
     * The same ranges as the codec are enforced here, so entries built in code obey them too; NaN
     * or infinite temperatures are also refused. For example, severeHeatTicks 6001 or bodyCelsius
     * NaN throws.
     */
    public PlayerClimateEntry {
        if (playerId == null || !Double.isFinite(bodyCelsius) || wetTicks < 0
                || severeHeatTicks < 0 || severeHeatTicks > 6000) {
            throw new IllegalArgumentException("Invalid persisted player climate state");
        }
    }
}
