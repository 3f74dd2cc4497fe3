/*
 * Geometry for island corridors: a strip 48 blocks either side of the line from the world origin
 * to an island center, running from the origin to 220 blocks past that center. Also holds a helper
 * that scales exposure time by danger strength.
 */
package dev.tellenex.world;

public final class OceanAccessModel {
	public static final double CORRIDOR_HALF_WIDTH_BLOCKS = 48.0;
	private static final double CORRIDOR_END_OVERSHOOT_BLOCKS = 220.0;

	private OceanAccessModel() {
	}

	public static boolean isInsideCorridor(RemoteIslandType island, double x, double z) {
		double targetX = island.centerX();
		double targetZ = island.centerZ();
		double lengthSquared = targetX * targetX + targetZ * targetZ;
		// Projection onto the line from the origin to the island center, as a fraction of its length.
		double projection = (x * targetX + z * targetZ) / lengthSquared;
		// Example: a center 5000 blocks from the origin gives a limit of 1 + 220/5000 = 1.044,
		// while projections below 0 lie behind the origin.
		double maximumProjection = 1.0 + CORRIDOR_END_OVERSHOOT_BLOCKS / Math.sqrt(lengthSquared);
		if (projection < 0.0 || projection > maximumProjection) {
			return false;
		}
		double closestX = projection * targetX;
		double closestZ = projection * targetZ;
		return Math.hypot(x - closestX, z - closestZ) <= CORRIDOR_HALF_WIDTH_BLOCKS;
	}

	public static int effectiveDangerTicks(int exposureTicks, double dangerStrength) {
		if (exposureTicks <= 0 || dangerStrength <= 0.0) {
			return 0;
		}
		// Strength above 1 counts as 1, and a positive result that rounds down to 0 is raised to
		// 1. So 50 ticks at strength 0.01 still yield 1, and 50 ticks at 0.3 yield 15.
		return Math.max(1, (int) Math.floor(exposureTicks * Math.clamp(dangerStrength, 0.0, 1.0)));
	}
}
