/*
 * Computes the mycelial locator reading. In rain it is the true bearing to the mushroom island; in
 * dry weather it points to a decoy point that moves every 200 ticks.
 */
package dev.tellenex.world;

public final class MycelialLocatorModel {
	private static final long DRY_SIGNAL_INTERVAL_TICKS = 200L;

	private MycelialLocatorModel() {
	}

	public static Reading reading(
			double playerX,
			double playerZ,
			float playerYawDegrees,
			long gameTick,
			boolean raining) {
		var mushroom = RemoteIslandType.MUSHROOM;
		if (raining) {
			return new Reading(
					IslandLocatorModel.reading(mushroom, playerX, playerZ, playerYawDegrees),
					true);
		}

		// Without rain the reading points at a false target that jumps around the island every interval.
		long phase = Math.floorDiv(gameTick, DRY_SIGNAL_INTERVAL_TICKS);
		// Example: tick 450 gives phase 2, an angle of floorMod(163, 360) = 163 degrees and a
		// drift of 650 + floorMod(262, 551) = 912 blocks. The drift therefore always lies between
		// 650 and 1200 blocks.
		double angle = Math.toRadians(Math.floorMod(phase * 73L + 17L, 360L));
		double drift = 650.0 + Math.floorMod(phase * 131L, 551L);
		double falseX = mushroom.centerX() + Math.cos(angle) * drift;
		double falseZ = mushroom.centerZ() + Math.sin(angle) * drift;
		return new Reading(
				IslandLocatorModel.reading(falseX, falseZ, playerX, playerZ, playerYawDegrees),
				false);
	}

	/**
	 * rainStabilized tells callers whether locatorReading points at the true island.
	 */
	public record Reading(IslandLocatorModel.Reading locatorReading, boolean rainStabilized) {
	}
}
