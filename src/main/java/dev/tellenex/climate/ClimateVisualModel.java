/*
 * Pure functions that turn ambient temperature into client visual parameters: snow intensity, fog
 * distance and fog RGB. Fog distance and color share one linear severity between the fog start
 * (-15 °C) and the fog maximum (-40 °C), clamped to 0..1. The longer overloads take other
 * thresholds from the caller, while the short forms use the constants.
 */
package dev.tellenex.climate;

public final class ClimateVisualModel {

    public static final double FOG_START_CELSIUS = -15.0;
    public static final double FOG_MAXIMUM_CELSIUS = -40.0;
    public static final double FOG_INITIAL_DISTANCE_BLOCKS = 400.0;
    public static final double FOG_MINIMUM_DISTANCE_BLOCKS = 5.25;
    public static final double GLOBAL_SNOW_START_CELSIUS = -5.0;

    private static final double FOG_INITIAL_RED = 0.78;
    private static final double FOG_INITIAL_GREEN = 0.84;
    private static final double FOG_INITIAL_BLUE = 0.88;
    private static final double FOG_MAXIMUM_RED = 0.46;
    private static final double FOG_MAXIMUM_GREEN = 0.57;
    private static final double FOG_MAXIMUM_BLUE = 0.66;

    private ClimateVisualModel() {
    }

    /**
     * Zero at or above freezing; below it, -T/20 clamped to 0..1 with a floor of 0.15. So -1 °C
     * gives 0.15, -10 °C gives 0.5, and -20 °C or colder gives 1.0.
     */
    public static double snowIntensity(double ambientCelsius) {
        if (ambientCelsius >= 0.0) {
            return 0.0;
        }
        double severity = Math.clamp(
                -ambientCelsius / 20.0,
                0.0,
                1.0
        );
        return Math.max(0.15, severity);
    }

    public static double fogDistanceBlocks(
            double ambientCelsius,
            double vanillaDistanceBlocks) {
        return fogDistanceBlocks(
                ambientCelsius,
                vanillaDistanceBlocks,
                FOG_START_CELSIUS,
                FOG_MAXIMUM_CELSIUS,
                FOG_INITIAL_DISTANCE_BLOCKS,
                FOG_MINIMUM_DISTANCE_BLOCKS
        );
    }

    public static double fogDistanceBlocks(
            double ambientCelsius,
            double vanillaDistanceBlocks,
            double fogStartCelsius,
            double fogMaximumCelsius,
            double fogInitialDistanceBlocks,
            double fogMinimumDistanceBlocks
    ) {
        // Warmer than the fog start, the vanilla distance comes back unchanged; exactly at the
        // start, severity is 0 and the result is the initial distance below.
        if (ambientCelsius > fogStartCelsius) {
            return vanillaDistanceBlocks;
        }
        double severity = fogSeverity(ambientCelsius, fogStartCelsius, fogMaximumCelsius);
        // Starting from the smaller of vanilla and the initial distance keeps fog from reaching
        // further than vanilla. Example: vanilla 192 at -27.5 °C gives severity 0.5, so 192 +
        // (5.25 - 192) * 0.5 = 98.625 blocks.
        double initialDistance = Math.min(vanillaDistanceBlocks, fogInitialDistanceBlocks);
        return initialDistance
                + (fogMinimumDistanceBlocks - initialDistance) * severity;
    }

    /**
     * Blends the fog color from a light frost tone toward a darker blue-gray as the ambient
     * temperature falls from the fog start to the fog maximum. Above the fog start the initial
     * value is returned.
     */
    public static double coldFogRed(double ambientCelsius) {
        return coldFogRed(ambientCelsius, FOG_START_CELSIUS, FOG_MAXIMUM_CELSIUS);
    }

    /**
     * Uses the given thresholds with the fixed red endpoints; at -27.5 °C with the defaults this
     * is 0.78 + (0.46 - 0.78) * 0.5 = 0.62.
     */
    public static double coldFogRed(
            double ambientCelsius,
            double fogStartCelsius,
            double fogMaximumCelsius
    ) {
        return interpolateFogColor(
                FOG_INITIAL_RED,
                FOG_MAXIMUM_RED,
                ambientCelsius,
                fogStartCelsius,
                fogMaximumCelsius
        );
    }

    public static double coldFogGreen(double ambientCelsius) {
        return coldFogGreen(ambientCelsius, FOG_START_CELSIUS, FOG_MAXIMUM_CELSIUS);
    }

    public static double coldFogGreen(
            double ambientCelsius,
            double fogStartCelsius,
            double fogMaximumCelsius
    ) {
        return interpolateFogColor(
                FOG_INITIAL_GREEN,
                FOG_MAXIMUM_GREEN,
                ambientCelsius,
                fogStartCelsius,
                fogMaximumCelsius
        );
    }

    public static double coldFogBlue(double ambientCelsius) {
        return coldFogBlue(ambientCelsius, FOG_START_CELSIUS, FOG_MAXIMUM_CELSIUS);
    }

    public static double coldFogBlue(
            double ambientCelsius,
            double fogStartCelsius,
            double fogMaximumCelsius
    ) {
        return interpolateFogColor(
                FOG_INITIAL_BLUE,
                FOG_MAXIMUM_BLUE,
                ambientCelsius,
                fogStartCelsius,
                fogMaximumCelsius
        );
    }

    private static double interpolateFogColor(
            double initial,
            double maximum,
            double ambientCelsius,
            double fogStartCelsius,
            double fogMaximumCelsius
    ) {
        // Linear blend where severity 0 yields the initial channel and 1 yields the maximum;
        // because severity is clamped, anything colder than the fog maximum keeps the maximum
        // color.
        return initial + (maximum - initial)
                * fogSeverity(ambientCelsius, fogStartCelsius, fogMaximumCelsius);
    }

    private static double fogSeverity(
            double ambientCelsius,
            double fogStartCelsius,
            double fogMaximumCelsius
    ) {
        // Severity rises as temperature falls, as (start - T) / (start - max); with the defaults,
        // -20 °C gives 5 / 25 = 0.2 and -45 °C clamps to 1.
        return Math.clamp(
                (fogStartCelsius - ambientCelsius) / (fogStartCelsius - fogMaximumCelsius),
                0.0,
                1.0
        );
    }
}
