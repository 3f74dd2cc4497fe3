/*
 * Pure functions that turn environment readings and climate config values into a player's
 * perceived temperature, a target body temperature, the next body temperature, the remaining wet
 * time and a cold-damage interval. Their outputs chain: exposedPerceivedCelsius feeds
 * targetBodyCelsius, nextBodyCelsius steps toward that target, and coldDamageIntervalTicks reads
 * the resulting body temperature. The class keeps no state.
 */
package dev.tellenex.climate;

import dev.tellenex.core.TellenexConfig;

public final class PlayerThermalModel {
    private static final double BODY_TARGET_PERCEIVED_FACTOR = 0.25D;

    private PlayerThermalModel() {
    }

    public static double windChillCelsius(
            double ambientCelsius,
            boolean sheltered,
            TellenexConfig.Climate config) {
        // Wind chill applies only unsheltered and below zero. For example, -10 °C at 0.5 per
        // degree gives 5, capped by the configured maximum.
        if (sheltered || ambientCelsius >= 0.0D) {
            return 0.0D;
        }
        return Math.min(config.maximumWindChillCelsius(), -ambientCelsius * config.windChillPerDegree());
    }

    public static double exposedPerceivedCelsius(
            double ambientCelsius,
            double clothingWarmthCelsius,
            double heatWarmthCelsius,
            boolean sheltered,
            boolean wet,
            TellenexConfig.Climate config) {
        final double shelterWarmth = sheltered ? config.shelterWarmthCelsius() : 0.0D;
        final double wetChill = wet ? config.wetChillCelsius() : 0.0D;
        // The wind chill comes back as a positive amount, so it is subtracted here along with the
        // wet chill.
        return ambientCelsius
                + clothingWarmthCelsius
                + heatWarmthCelsius
                + shelterWarmth
                - windChillCelsius(ambientCelsius, sheltered, config)
                - wetChill;
    }

    public static double targetBodyCelsius(double perceivedCelsius, TellenexConfig.Climate config) {
        final double target = config.normalBodyCelsius()
                + (perceivedCelsius - config.normalEnvironmentCelsius()) * BODY_TARGET_PERCEIVED_FACTOR;
        return Math.clamp(target, config.minimumBodyCelsius(), config.maximumBodyCelsius());
    }

    public static double nextBodyCelsius(
            double currentBodyCelsius,
            double targetBodyCelsius,
            boolean wet,
            TellenexConfig.Climate config) {
        final double response = wet ? config.wetThermalResponse() : config.dryThermalResponse();
        // Each call closes the fraction response of the remaining gap, with a separate rate when
        // wet. For example, response 0.1 from 37 toward 34.5 gives 36.75.
        final double next = currentBodyCelsius + (targetBodyCelsius - currentBodyCelsius) * response;
        return Math.clamp(next, config.minimumBodyCelsius(), config.maximumBodyCelsius());
    }

    public static int nextWetTicks(
            int currentWetTicks,
            boolean immersedInColdWater,
            double heatWarmthCelsius,
            TellenexConfig.Climate config) {
        if (immersedInColdWater) {
            // Immersion resets wetness to the full duration rather than adding to it.
            return config.wetDurationTicks();
        }
        // Negative warmth adds no drying, and heat drying is rounded to whole ticks. Each call
        // removes one update interval plus that drying, floored at zero.
        final int heatDrying = (int) Math.round(
                Math.max(0D, heatWarmthCelsius) * config.heatDryingTicksPerWarmth());
        return Math.max(0, currentWetTicks - config.updateIntervalTicks() - heatDrying);
    }

    public static int coldDamageIntervalTicks(
            double bodyCelsius,
            TellenexConfig.Climate config) {
        if (bodyCelsius > config.coldDamageStartBodyCelsius()) {
            // Above the start threshold the interval is Integer.MAX_VALUE.
            return Integer.MAX_VALUE;
        }
        final double severity = Math.clamp(
                (config.coldDamageStartBodyCelsius() - bodyCelsius)
                        / (config.coldDamageStartBodyCelsius()
                        - config.coldDamageMaximumBodyCelsius()),
                0.0D,
                1.0D);
        // Squaring the severity keeps damage slow near the threshold; the interval then falls
        // geometrically from the slowest to the fastest configured value.
        final double easedSeverity = severity * severity;
        final double ratio = (double) config.coldDamageFastestIntervalTicks()
                / config.coldDamageSlowestIntervalTicks();
        return (int) Math.round(
                config.coldDamageSlowestIntervalTicks() * Math.pow(ratio, easedSeverity));
    }
}
