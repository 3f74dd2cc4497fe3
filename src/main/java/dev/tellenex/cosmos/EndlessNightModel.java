/*
 * Pure math for the endless night: a phase envelope that eases intensity in during warning and out
 * during recovery, linear maps from intensity to mob strength and speed multipliers, and a night
 * test on the day clock.
 */
package dev.tellenex.cosmos;

import dev.tellenex.events.EventSnapshot;

public final class EndlessNightModel {
    /** Hostile mobs may be strengthened by up to 100 percent. */
    public static final double MAXIMUM_STRENGTH_BONUS = 1.0;

    public static final double MAXIMUM_SPEED_BONUS = 0.25;

    private static final long DAY_TICKS = 24_000L;
    private static final long NIGHT_START_TICKS = 13_000L;
    private static final long NIGHT_END_TICKS = 23_000L;

    private EndlessNightModel() {
    }

    /**
     * Example: a warning phase from tick 100 to 300, read at tick 150, has progress 0.25 and
     * envelope 0.15625; halfway through, the envelope is 0.5.
     */
    public static double phaseEnvelope(EventSnapshot event, long gameTick) {
        return switch (event.phase()) {
            case SCHEDULED, COMPLETED, CANCELLED -> 0.0;
            case WARNING -> smoothStep(phaseProgress(event, gameTick));
            case ACTIVE -> 1.0;
            case RECOVERY -> smoothStep(1.0 - phaseProgress(event, gameTick));
        };
    }

    public static double effectiveIntensity(EventSnapshot event, long gameTick) {
        return event.intensity().value() * phaseEnvelope(event, gameTick);
    }

    public static double strengthMultiplier(double intensity) {
        validateIntensity(intensity);
        return 1.0 + MAXIMUM_STRENGTH_BONUS * intensity;
    }

    public static double speedMultiplier(double intensity) {
        validateIntensity(intensity);
        return 1.0 + MAXIMUM_SPEED_BONUS * intensity;
    }

    /**
     * The time is wrapped into one day first, so 37000 and -1000 map to 13000 and 23000, and both
     * count as night because both bounds are inclusive.
     */
    public static boolean isNight(long dayTime) {
        long timeOfDay = Math.floorMod(dayTime, DAY_TICKS);
        return timeOfDay >= NIGHT_START_TICKS && timeOfDay <= NIGHT_END_TICKS;
    }

    private static double phaseProgress(EventSnapshot event, long gameTick) {
        long duration = event.phaseEndsAtTick() - event.phaseStartedAtTick();
        // A phase of zero or negative length counts as finished, so warning jumps straight to 1
        // and recovery to 0.
        if (duration <= 0L) {
            return 1.0;
        }
        return Math.clamp(
            (double) (gameTick - event.phaseStartedAtTick()) / duration,
            0.0,
            1.0
        );
    }

    private static double smoothStep(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private static void validateIntensity(double intensity) {
        if (!Double.isFinite(intensity) || intensity < 0.0 || intensity > 1.0) {
            throw new IllegalArgumentException(
                "Endless night intensity must be between zero and one"
            );
        }
    }
}
