/*
 * Exposes the campfire config through static methods for code without a module context.
 */
package dev.tellenex.campfire;

import dev.tellenex.core.TellenexConfig;

public final class CampfireRuntime {
    /**
     * Volatile, so a value set in configure is visible on other threads. These defaults apply
     * until configure runs.
     */
    private static volatile TellenexConfig.Campfires config =
            new TellenexConfig.Campfires(false, true, 600, 600);

    private CampfireRuntime() {
    }

    public static void configure(TellenexConfig.Campfires value) {
        config = value;
    }

    public static boolean playerPlacedStartsLit() {
        return config.playerPlacedStartsLit();
    }
}
