/*
 * Stateless math for restraints: the health test for force-applying, struggle damage to integrity,
 * leash pull distances and strength, and the rhythm timing window. The constants are ticks at 20
 * per second, or blocks.
 */
package dev.tellenex.social;

public final class RestraintModel {
    /**
     * 100 ticks is 5 seconds.
     */
    public static final int COLLAR_SELF_REMOVAL_TICKS = 100;
    public static final double COLLAR_SELF_REMOVAL_OWNER_RANGE = 200.0D;
    public static final double RHYTHM_ISOLATION_RANGE = 500.0D;
    /**
     * 60 beats 20 ticks apart span 1200 ticks, or 60 seconds, and a press counts within 4 ticks
     * either side of a beat.
     */
    public static final int RHYTHM_BEATS = 60;
    public static final int RHYTHM_INTERVAL_TICKS = 20;
    public static final int RHYTHM_WINDOW_TICKS = 4;

    private RestraintModel() {
    }

    /**
     * True only when health is strictly below the given fraction of maximum, with every value
     * finite and the maximum positive; 6 of 20 at 0.5 passes, while 10 of 20 fails.
     */
    public static boolean canForceApply(float health, float maximumHealth, double requiredFraction) {
        return Float.isFinite(health)
                && Float.isFinite(maximumHealth)
                && maximumHealth > 0.0F
                && Double.isFinite(requiredFraction)
                && health < maximumHealth * requiredFraction;
    }

    /**
     * Each call removes at most maximumInputs points and never goes below 0; integrity 10 with 7
     * inputs capped at 5 gives 5.
     */
    public static int afterStruggle(int integrity, int inputCount, int maximumInputs) {
        if (integrity < 0 || inputCount < 0 || maximumInputs < 1) {
            throw new IllegalArgumentException("Invalid struggle state");
        }
        return Math.max(0, integrity - Math.min(inputCount, maximumInputs));
    }

    /**
     * The tight-leash level is clamped to 0 to 2 and taken off in blocks; configured 6 with level
     * 5 gives 4, and the result never drops below 2, or 3 for the strong pull.
     */
    public static double pullStartDistance(int tightLeashLevel, double configuredDistance) {
        return Math.max(2.0D, configuredDistance - Math.max(0, Math.min(2, tightLeashLevel)));
    }

    public static double strongPullDistance(int tightLeashLevel, double configuredDistance) {
        return Math.max(3.0D, configuredDistance - Math.max(0, Math.min(2, tightLeashLevel)));
    }

    /**
     * Zero up to pullStart and from breakDistance on; in between it rises linearly from 0.035 to
     * 0.09 until strongPull, then from 0.09 to 0.17 until the break. With 4, 6 and 10, a distance
     * of 5 gives 0.035 + 0.055 * 0.5 = 0.0625, and 8 gives 0.09 + 0.08 * 0.5 = 0.13.
     */
    public static double pullStrength(double distance, double pullStart, double strongPull, double breakDistance) {
        if (!Double.isFinite(distance)
                || !Double.isFinite(pullStart)
                || !Double.isFinite(strongPull)
                || !Double.isFinite(breakDistance)
                || pullStart < 0.0D
                || strongPull <= pullStart
                || breakDistance <= strongPull) {
            throw new IllegalArgumentException("Invalid leash distances");
        }
        if (distance <= pullStart || distance >= breakDistance) {
            return 0.0D;
        }
        if (distance < strongPull) {
            return 0.035D + 0.055D * ((distance - pullStart) / (strongPull - pullStart));
        }
        return 0.09D + 0.08D * ((distance - strongPull) / (breakDistance - strongPull));
    }

    /**
     * The window is inclusive: with an expected tick of 100, ticks 96 to 104 hit and 95 misses.
     */
    public static boolean rhythmHit(long inputTick, long expectedTick) {
        return Math.abs(inputTick - expectedTick) <= RHYTHM_WINDOW_TICKS;
    }
}
