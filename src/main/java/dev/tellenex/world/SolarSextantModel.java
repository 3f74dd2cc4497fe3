/*
 * Holds the sextant's decision logic, free of game objects. Availability is checked in a fixed
 * order: night first, then a blocked sky, then rain, so when several conditions hold at once only
 * the first is reported. Readings always target the DESERT island.
 */
package dev.tellenex.world;

public final class SolarSextantModel {
    private SolarSextantModel() {
    }

    public static Availability availability(long overworldClockTime, boolean canSeeSky, boolean rainingAtPosition) {
        // floorMod keeps the clock within 0..23999 even when the time is negative. For example,
        // 30000 maps to 6000, which is day, and 13000 is night. The whole second half of the
        // 24000-tick cycle counts as night.
        long clockTick = Math.floorMod(overworldClockTime, 24_000L);
        if (clockTick >= 12_000L) {
            return Availability.NIGHT;
        }
        if (!canSeeSky) {
            return Availability.OBSTRUCTED;
        }
        if (rainingAtPosition) {
            return Availability.CLOUDED;
        }
        return Availability.READY;
    }

    /**
     * Delegates to the shared island locator with DESERT fixed as the target.
     */
    public static IslandLocatorModel.Reading reading(double playerX, double playerZ, float playerYawDegrees) {
        return IslandLocatorModel.reading(RemoteIslandType.DESERT, playerX, playerZ, playerYawDegrees);
    }

    public enum Availability {
        READY,
        NIGHT,
        OBSTRUCTED,
        CLOUDED
    }
}
