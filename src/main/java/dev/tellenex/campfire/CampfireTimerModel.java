/*
 * Game-time arithmetic for timers, at 20 ticks per second.
 */
package dev.tellenex.campfire;

public final class CampfireTimerModel {
    private CampfireTimerModel() {
    }

    /**
     * Example: game time 1000 and 30 seconds give 1000 + 600 = 1600. Exact math throws
     * ArithmeticException on long overflow instead of wrapping.
     */
    public static long expiresAt(long currentGameTime, int durationSeconds) {
        if (currentGameTime < 0 || durationSeconds < 1) {
            throw new IllegalArgumentException("Invalid timer inputs");
        }
        return Math.addExact(currentGameTime, Math.multiplyExact(durationSeconds, 20L));
    }

    public static boolean expired(long currentGameTime, long expiresAtGameTime) {
        return currentGameTime >= expiresAtGameTime;
    }

    /**
     * Clamped at zero, so a past expiry reads as no time left.
     */
    public static long remainingTicks(long currentGameTime, long expiresAtGameTime) {
        return Math.max(0L, expiresAtGameTime - currentGameTime);
    }
}
