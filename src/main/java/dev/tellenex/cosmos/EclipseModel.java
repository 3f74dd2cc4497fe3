/*
 * Pure eclipse math with no state. A phase envelope scales the event intensity over time, and the
 * other functions turn an intensity in [0, 1] into a moon angle, mob multipliers, a spawn interval
 * and a population cap. Each intensity-based method rejects non-finite or out-of-range input with
 * IllegalArgumentException.
 */
package dev.tellenex.cosmos;

import dev.tellenex.events.EventSnapshot;

public final class EclipseModel {
    private static final int MINIMUM_SPAWN_INTERVAL_TICKS = 60;
    private static final int MAXIMUM_SPAWN_INTERVAL_TICKS = 160;
    private static final int BASE_HOSTILE_CAP = 70;

    private EclipseModel() {
    }

    /**
     * WARNING ramps from 0 to 1 across its phase, ACTIVE holds 1, and RECOVERY ramps from 1 back
     * to 0. Halfway through WARNING gives 0.5.
     */
    public static double phaseEnvelope(EventSnapshot event, long gameTick) {
        return switch (event.phase()) {
            case SCHEDULED, COMPLETED, CANCELLED -> 0.0;
            case WARNING -> phaseProgress(event, gameTick);
            case ACTIVE -> 1.0;
            case RECOVERY -> 1.0 - phaseProgress(event, gameTick);
        };
    }

    public static double visualIntensity(EventSnapshot event, long gameTick) {
        return event.intensity().value() * phaseEnvelope(event, gameTick);
    }

    /**
     * The atan2 of sin and cos wraps the sun-minus-moon difference into [-π, π], so the moon moves
     * the short way round. For example, moon 0.1, sun 2π-0.1 and intensity 0.5 give a difference
     * of -0.2 and a result of 0.0.
     */
    public static float eclipsedMoonAngle(float naturalMoonAngle, float sunAngle, double eclipseIntensity) {
        if (!Float.isFinite(naturalMoonAngle) || !Float.isFinite(sunAngle)
                || !Double.isFinite(eclipseIntensity)
                || eclipseIntensity < 0.0
                || eclipseIntensity > 1.0) {
            throw new IllegalArgumentException("Eclipse angle values are invalid");
        }
        double difference = Math.atan2(
                Math.sin(sunAngle - naturalMoonAngle),
                Math.cos(sunAngle - naturalMoonAngle)
        );
        return (float) (naturalMoonAngle + difference * eclipseIntensity);
    }

    public static double strengthMultiplier(double eclipseIntensity) {
        validateIntensity(eclipseIntensity);
        // The result runs linearly from 1 at zero intensity to 3 at full intensity.
        return 1.0 + 2.0 * eclipseIntensity;
    }

    public static double speedMultiplier(double eclipseIntensity) {
        validateIntensity(eclipseIntensity);
        return 1.0 + 0.5 * eclipseIntensity;
    }

    /**
     * Runs linearly from 160 ticks at zero intensity down to 60 at full. Intensity 0.5 gives 160 -
     * 100 × 0.5 = 110.
     */
    public static int additionalSpawnIntervalTicks(double eclipseIntensity) {
        validateIntensity(eclipseIntensity);
        return (int) Math.round(
                MAXIMUM_SPAWN_INTERVAL_TICKS
                        - (MAXIMUM_SPAWN_INTERVAL_TICKS - MINIMUM_SPAWN_INTERVAL_TICKS) * eclipseIntensity
        );
    }

    public static int hostilePopulationCap(int playerCount, double eclipseIntensity) {
        if (playerCount < 0) {
            throw new IllegalArgumentException("Eclipse player count cannot be negative");
        }
        validateIntensity(eclipseIntensity);
        // ceil rounds any fraction up. With 3 players at intensity 0.1, 1.2 becomes 2, giving a
        // cap of 72. Zero players keep the base cap of 70.
        return BASE_HOSTILE_CAP + (int) Math.ceil(playerCount * 4.0 * eclipseIntensity);
    }

    private static void validateIntensity(double eclipseIntensity) {
        if (!Double.isFinite(eclipseIntensity) || eclipseIntensity < 0.0 || eclipseIntensity > 1.0) {
            throw new IllegalArgumentException("Eclipse intensity must be between zero and one");
        }
    }

    /**
     * A zero or negative duration counts as already complete, which also avoids dividing by zero.
     * Clamping keeps ticks before the start or after the end within [0, 1].
     */
    private static double phaseProgress(EventSnapshot event, long gameTick) {
        long duration = event.phaseEndsAtTick() - event.phaseStartedAtTick();
        if (duration <= 0) {
            return 1.0;
        }
        return Math.clamp((double) (gameTick - event.phaseStartedAtTick()) / duration, 0.0, 1.0);
    }
}
