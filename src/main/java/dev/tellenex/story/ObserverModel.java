/*
 * Pure checks behind the observer's natural appearances: whether a clock time falls at night, and
 * whether every spawn condition holds for a player.
 */
package dev.tellenex.story;

final class ObserverModel {
    private static final long DAY_LENGTH = 24_000L;

    private ObserverModel() {
    }

    static boolean isNight(long overworldClockTime) {
        // floorMod keeps negative times within 0 to 23999. For example, 37000 maps to 13000, which
        // counts as night, while 23000 does not.
        long timeOfDay = Math.floorMod(overworldClockTime, DAY_LENGTH);
        return timeOfDay >= 13_000L && timeOfDay < 23_000L;
    }

    static boolean canAppearNaturally(boolean overworld, boolean creative, boolean spectator, boolean alreadyActive,
                                      long gameTime, long cooldownUntil, boolean darkOrRaining) {
        // Every condition must hold, and a gameTime equal to cooldownUntil already passes.
        return overworld && !creative && !spectator && !alreadyActive
            && gameTime >= cooldownUntil && darkOrRaining;
    }
}
