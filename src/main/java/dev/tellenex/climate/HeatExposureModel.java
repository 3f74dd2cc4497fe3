/*
 * Pure heat rules for players: whether they stand in direct sun, how sun and cooling bound the
 * target body temperature, and how body temperature maps to stages 0 to 3. It also holds the
 * per-stage penalties for exhaustion, sprint length and hot-sand damage. Stage is the shared
 * input: stage converts a body temperature, and each penalty lookup clamps out-of-range stages
 * into 0..3 before choosing.
 */
package dev.tellenex.climate;

public final class HeatExposureModel {

    public static final double MILD_BODY_CELSIUS = 37.5;
    public static final double MODERATE_BODY_CELSIUS = 38.0;
    public static final double SEVERE_BODY_CELSIUS = 38.6;
    public static final long CLOCK_TICKS_PER_DAY = 24_000L;
    public static final long SUNSET_CLOCK_TICK = 12_000L;
    public static final double ICE_COOLING_CELSIUS = 30.0;
    public static final double PACKED_ICE_COOLING_CELSIUS = 34.0;
    public static final double BLUE_ICE_COOLING_CELSIUS = 38.0;
    public static final double WATER_COOLING_CELSIUS = 42.0;
    public static final double HEAT_PARTICLE_START_CELSIUS = 40.0;

    private HeatExposureModel() {
    }

    public static boolean isDirectSunlight(
            long overworldClockTime,
            boolean canSeeSky,
            boolean rainingAtPosition
    ) {
        // floorMod folds the absolute clock into a single day, so negative or multi-day times
        // work; 36_500 becomes 12_500, which is already past sunset.
        long clockTick = Math.floorMod(overworldClockTime, CLOCK_TICKS_PER_DAY);
        return canSeeSky && !rainingAtPosition && clockTick < SUNSET_CLOCK_TICK;
    }

    public static double sunAdjustedTargetBodyCelsius(
            double targetBodyCelsius,
            double normalBodyCelsius,
            boolean directSunlight
    ) {
        // Out of direct sun the target is capped at normal body temperature; in sun it passes
        // through unchanged.
        return directSunlight
                ? targetBodyCelsius
                : Math.min(targetBodyCelsius, normalBodyCelsius);
    }

    /**
     * In a warm climate, active cooling cannot bring the target body temperature below normal.
     */
    public static double limitCoolingToNormalInWarmClimate(
            double targetBodyCelsius,
            double normalBodyCelsius,
            double ambientCelsius,
            double coolingCelsius
    ) {
        // Applies only when it is above 0 °C and some cooling is present; otherwise the target is
        // returned unchanged.
        return ambientCelsius > 0.0 && coolingCelsius > 0.0
                ? Math.max(normalBodyCelsius, targetBodyCelsius)
                : targetBodyCelsius;
    }

    public static boolean shouldSpawnHeatParticles(
            double ambientCelsius,
            boolean immersedInWater
    ) {
        return shouldSpawnHeatParticles(
                ambientCelsius,
                immersedInWater,
                HEAT_PARTICLE_START_CELSIUS
        );
    }

    public static boolean shouldSpawnHeatParticles(
            double ambientCelsius,
            boolean immersedInWater,
            double startCelsius
    ) {
        // The start threshold is inclusive, so exactly 40.0 °C spawns particles unless the player
        // is in water.
        return ambientCelsius >= startCelsius && !immersedInWater;
    }

    /**
     * Moves the visual severity by at most {@code maximumDelta} toward the target. Both values
     * are clamped to the range 0 to 1 first.
     */
    public static double approachVisualSeverity(
            double currentSeverity,
            double targetSeverity,
            double maximumDelta
    ) {
        if (!Double.isFinite(currentSeverity)
                || !Double.isFinite(targetSeverity)
                || !Double.isFinite(maximumDelta)
                || maximumDelta < 0.0) {
            throw new IllegalArgumentException(
                    "Visual severity values must be finite and delta non-negative"
            );
        }
        double current = Math.clamp(currentSeverity, 0.0, 1.0);
        double target = Math.clamp(targetSeverity, 0.0, 1.0);
        // Example: current 0.2, target 0.9 and delta 0.25 give 0.45; with delta 1 the result stops
        // at 0.9 instead of overshooting.
        if (current < target) {
            return Math.min(target, current + maximumDelta);
        }
        return Math.max(target, current - maximumDelta);
    }

    public static int stage(double bodyCelsius) {
        // Thresholds are inclusive lower bounds: 38.6 and up is stage 3, 38.0 up to 38.6 is stage
        // 2, 37.5 up to 38.0 is stage 1.
        if (bodyCelsius >= SEVERE_BODY_CELSIUS) {
            return 3;
        }
        if (bodyCelsius >= MODERATE_BODY_CELSIUS) {
            return 2;
        }
        return bodyCelsius >= MILD_BODY_CELSIUS ? 1 : 0;
    }

    public static float extraExhaustionPerSecond(int stage) {
        return switch (Math.clamp(stage, 0, 3)) {
            case 1 -> 0.08F;
            case 2 -> 0.16F;
            case 3 -> 0.30F;
            default -> 0.0F;
        };
    }

    public static int maximumSprintTicks(int stage) {
        return switch (Math.clamp(stage, 0, 3)) {
            case 2 -> 100;
            case 3 -> 60;
            // Stages 0 and 1 return Integer.MAX_VALUE, which places no practical sprint limit.
            default -> Integer.MAX_VALUE;
        };
    }

    public static int hotSandDamageIntervalTicks(int stage) {
        return switch (Math.clamp(stage, 0, 3)) {
            case 1 -> 80;
            case 2 -> 40;
            case 3 -> 20;
            // Stage 0 and any stage clamped to 0 return Integer.MAX_VALUE, so hot sand gets no
            // practical damage interval.
            default -> Integer.MAX_VALUE;
        };
    }

    public static boolean periodicPulse(long gameTick, long playerSeed, int periodTicks) {
        if (periodTicks < 1) {
            throw new IllegalArgumentException("periodTicks must be positive");
        }
        // The player seed shifts each player's window, and the pulse is true for the first 20
        // ticks of every period; with period 80, seed 30 and tick 50, floorMod(80, 80) = 0, so it
        // fires.
        return Math.floorMod(gameTick + playerSeed, periodTicks) < 20;
    }
}
