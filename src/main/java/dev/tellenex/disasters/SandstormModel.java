package dev.tellenex.disasters;

import dev.tellenex.events.EventSnapshot;

/** Pure tuning model for the sandstorm disaster. */
public final class SandstormModel {
	public static final double FOG_INITIAL_DISTANCE_BLOCKS = 96.0;
	public static final double FOG_MINIMUM_DISTANCE_BLOCKS = 12.0;
	private static final int SLOWEST_BLOCK_INTERVAL_TICKS = 100;
	private static final int FASTEST_BLOCK_INTERVAL_TICKS = 40;

	private SandstormModel() {}

	/** Ramps up during the warning, holds while active, and fades out during recovery. */
	public static double phaseEnvelope(EventSnapshot event, long gameTick) {
		return switch (event.phase()) {
			case SCHEDULED, COMPLETED, CANCELLED -> 0.0;
			case WARNING -> phaseProgress(event, gameTick);
			case ACTIVE -> 1.0;
			case RECOVERY -> 1.0 - phaseProgress(event, gameTick);
		};
	}

	public static double visualIntensity(EventSnapshot event, long gameTick) {
		return event.intensity().value() * phaseEnvelope(event, gameTick);
	}

	/** Open sky receives full exposure; being sheltered or underground removes it. */
	public static double exposure(boolean sheltered, boolean underground) {
		return sheltered || underground ? 0.0 : 1.0;
	}

	/** Eases fog from the initial distance down to the minimum distance. */
	public static double fogEndBlocks(double intensity) {
		validateIntensity(intensity);
		// Smoothstep easing, so fog closes slowly at both ends of the range. For intensity 0.5,
		// eased is 0.5 and the fog end is 96 - 84 * 0.5 = 54 blocks.
		double eased = intensity * intensity * (3.0 - 2.0 * intensity);
		return FOG_INITIAL_DISTANCE_BLOCKS + (FOG_MINIMUM_DISTANCE_BLOCKS - FOG_INITIAL_DISTANCE_BLOCKS) * eased;
	}

	/** At least two particles once the storm is present, growing with intensity. */
	public static int particleCountPerTick(double intensity) {
		validateIntensity(intensity);
		// Intensity 0.5 gives 2 + 6 = 8 particles and intensity 1.0 gives 14. Any intensity above
		// zero gives at least 2.
		return intensity <= 0.0 ? 0 : 2 + (int) Math.round(12.0 * intensity);
	}

	/** Launch interval shrinks linearly from the slowest to the fastest interval. */
	public static int fallingBlockIntervalTicks(double intensity) {
		validateIntensity(intensity);
		// Intensity 0.5 gives 100 - 60 * 0.5 = 70 ticks between waves.
		return (int) Math.round(SLOWEST_BLOCK_INTERVAL_TICKS
				- (SLOWEST_BLOCK_INTERVAL_TICKS - FASTEST_BLOCK_INTERVAL_TICKS) * intensity);
	}

	/** One early wisp grows to a denser pair once the storm is at least half-way active. */
	public static int fallingBlocksPerWave(double intensity) {
		validateIntensity(intensity);
		return intensity <= 0.0 ? 0 : intensity >= 0.5 ? 2 : 1;
	}

	private static void validateIntensity(double intensity) {
		// The finite check is needed because NaN fails both range comparisons and would otherwise
		// pass.
		if (!Double.isFinite(intensity) || intensity < 0.0 || intensity > 1.0) {
			throw new IllegalArgumentException("Sandstorm intensity must be between zero and one");
		}
	}

	private static double phaseProgress(EventSnapshot event, long gameTick) {
		long duration = event.phaseEndsAtTick() - event.phaseStartedAtTick();
		// A phase with zero or negative length counts as finished, which also avoids dividing by
		// zero.
		if (duration <= 0) {
			return 1.0;
		}
		return Math.clamp((double) (gameTick - event.phaseStartedAtTick()) / duration, 0.0, 1.0);
	}
}
