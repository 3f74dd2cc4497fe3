/*
 * Pure functions that turn distance from the mainland shore, and the service's tick counters, into
 * warning fog, the chance of being claimed by the sea, and the fog, shake and blackout levels
 * shown to the client. Fog begins past 100 blocks and danger past 200. Once committed, a player
 * blacks out between sinking ticks 10 and 140 and dies at 160.
 */
package dev.tellenex.world;

public final class OceanBoundaryModel {
	public static final double SAFE_DISTANCE_FROM_SHORE_BLOCKS = 200.0;
	public static final double FOG_START_DISTANCE_FROM_SHORE_BLOCKS = 100.0;
	public static final double FULL_FOG_DISTANCE_FROM_SHORE_BLOCKS = 360.0;
	public static final int MINIMUM_DANGER_TRIGGER_TICKS = 20;
	public static final int MAXIMUM_DANGER_TRIGGER_TICKS = 300;
	public static final int BLACKOUT_START_TICK = 10;
	public static final int FULL_BLACKOUT_TICK = 140;
	public static final int DEATH_TICK = 160;

	private OceanBoundaryModel() {
	}

	public static boolean isBeyondSafeWater(double mainlandShoreDistance) {
		return mainlandShoreDistance > SAFE_DISTANCE_FROM_SHORE_BLOCKS;
	}

	public static boolean hasWarningFog(double mainlandShoreDistance) {
		return mainlandShoreDistance > FOG_START_DISTANCE_FROM_SHORE_BLOCKS;
	}

	public static double fogIntensity(double mainlandShoreDistance) {
		// Example: 230 blocks gives t = 130/260 = 0.5 and an intensity of 0.5, while 165 blocks
		// gives t = 0.25 and an intensity of 0.15625.
		double t = Math.clamp(
				(mainlandShoreDistance - FOG_START_DISTANCE_FROM_SHORE_BLOCKS)
						/ (FULL_FOG_DISTANCE_FROM_SHORE_BLOCKS - FOG_START_DISTANCE_FROM_SHORE_BLOCKS),
				0.0,
				1.0);
		// Smoothstep easing.
		return t * t * (3.0 - 2.0 * t);
	}

	/**
	 * Returns N for a one-in-N chance per tick, where 0 means no chance. Below 20 ticks it is 0,
	 * at 20 it is 281, at 299 it is 2, and from 300 on it is 1, a certain trigger.
	 */
	public static int triggerChanceDenominator(int dangerTicks) {
		if (dangerTicks < MINIMUM_DANGER_TRIGGER_TICKS) {
			return 0;
		}
		if (dangerTicks >= MAXIMUM_DANGER_TRIGGER_TICKS) {
			return 1;
		}
		return MAXIMUM_DANGER_TRIGGER_TICKS - dangerTicks + 1;
	}

	public static Snapshot snapshot(
			int dangerTicks,
			int sinkingTicks,
			boolean committed,
			double mainlandShoreDistance) {
		int danger = Math.max(0, dangerTicks);
		int sinking = Math.max(0, sinkingTicks);
		double fog = fogIntensity(mainlandShoreDistance);
		// Shake reaches full strength after 60 danger ticks and stays at 1 once committed.
		// Blackout example: sinking tick 75 gives (75 - 10) / 130 = 0.5.
		double shake = committed ? 1.0 : Math.clamp(danger / 60.0, 0.0, 1.0);
		double blackout = committed
				? Math.clamp((sinking - BLACKOUT_START_TICK)
						/ (double) (FULL_BLACKOUT_TICK - BLACKOUT_START_TICK), 0.0, 1.0)
				: 0.0;
		return new Snapshot(fog, shake, blackout, committed);
	}

	public record Snapshot(double fog, double shake, double blackout, boolean committed) {
	}
}
