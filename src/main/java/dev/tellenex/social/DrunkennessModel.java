/*
 * Pure rules for the drunkenness level: it stays within 0 to MAX_LEVEL, and each level decays
 * after a fixed interval.
 */
package dev.tellenex.social;

public final class DrunkennessModel {
    public static final int MAX_LEVEL = 3;
    /**
     * 20 * 60 * 5 = 6000 ticks, five minutes per level.
     */
    public static final long DECAY_TICKS_PER_LEVEL = 20L * 60L * 5L;

    private DrunkennessModel() {
    }

    public static int afterDrink(int currentLevel) {
        // A negative level counts as 0, so the result is always 1 to 3.
        return Math.min(MAX_LEVEL, Math.max(0, currentLevel) + 1);
    }

    public static int afterDecay(int currentLevel) {
        return Math.max(0, currentLevel - 1);
    }

    public static double forcedSitChancePerSecond(int level) {
        return switch (Math.clamp(level, 0, MAX_LEVEL)) {
            case 2 -> 0.035D;
            case 3 -> 0.085D;
            default -> 0.0D;
        };
    }
}
