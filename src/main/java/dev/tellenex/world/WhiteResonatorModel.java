/*
 * Tells from the overworld clock whether the white resonator is active, and passes its direction
 * reading to IslandLocatorModel for the WHITE island type.
 */
package dev.tellenex.world;

/**
 * The white resonator answers only at night.
 */
public final class WhiteResonatorModel {
	private static final long DAY_TICKS = 24_000L;
	private static final long NIGHT_START_TICKS = 13_000L;
	private static final long NIGHT_END_TICKS = 23_000L;

	private WhiteResonatorModel() {
	}

	public static boolean activeAt(long overworldClockTime) {
		// floorMod wraps negative clock times into 0 to 23999, so -1000 gives 23000, which meets
		// the inclusive upper bound and counts as active.
		long timeOfDay = Math.floorMod(overworldClockTime, DAY_TICKS);
		return timeOfDay >= NIGHT_START_TICKS && timeOfDay <= NIGHT_END_TICKS;
	}

	public static IslandLocatorModel.Reading reading(double playerX, double playerZ, float playerYawDegrees) {
		return IslandLocatorModel.reading(RemoteIslandType.WHITE, playerX, playerZ, playerYawDegrees);
	}
}
