/*
 * Heat collapse rules: a per-player collapse threshold between 4800 and 6000 ticks, an exposure
 * counter that grows only at heat stage 3 and otherwise drains at double speed, and a strict
 * body-temperature recovery check.
 */
package dev.tellenex.climate;

public final class HeatCollapseModel {

    public static final int MINIMUM_COLLAPSE_TICKS = 240 * 20;
    public static final int MAXIMUM_COLLAPSE_TICKS = 300 * 20;
    public static final double RECOVERY_BODY_CELSIUS = 38.0;

    private HeatCollapseModel() {
    }
    
    public static int collapseThresholdTicks(long playerSeed) {
        int range = MAXIMUM_COLLAPSE_TICKS - MINIMUM_COLLAPSE_TICKS + 1;
        // range is 1201 ticks, and floorMod keeps negative seeds in range: seed 0 gives 4800 and
        // seed -1 gives 6000.
        return MINIMUM_COLLAPSE_TICKS + Math.floorMod(playerSeed, range);
    }

    public static int nextSevereHeatTicks(
            int currentTicks,
            int heatStage,
            int elapsedTicks
    ) {
        if (currentTicks < 0 || elapsedTicks < 0) {
            throw new IllegalArgumentException("Heat exposure ticks must not be negative");
        }
        if (heatStage >= 3) {
            return Math.min(MAXIMUM_COLLAPSE_TICKS, currentTicks + elapsedTicks);
        }
        // Below stage 3 the counter drops two ticks per elapsed tick and never below zero; at
        // stage 3 it rises and caps at 6000.
        return Math.max(0, currentTicks - elapsedTicks * 2);
    }

    /** Strictly cooler than 38 °C; a body at exactly 38.0 °C does not recover. */
    public static boolean shouldRecover(double bodyCelsius) {
        return bodyCelsius < RECOVERY_BODY_CELSIUS;
    }
}
