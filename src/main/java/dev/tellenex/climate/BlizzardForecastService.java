/*
 * Computes the daily blizzard chance and a deterministic roll against it, keyed by world seed and
 * day.
 */
package dev.tellenex.climate;

/** Daily blizzard chance, rising as the global temperature falls. */
public final class BlizzardForecastService {
	private final boolean automaticBlizzardsEnabled;

	public BlizzardForecastService(boolean automaticBlizzardsEnabled) {
		this.automaticBlizzardsEnabled = automaticBlizzardsEnabled;
	}

	public double probability(double globalCelsius, double activeBlizzardIntensity) {
		if (!Double.isFinite(globalCelsius) || !Double.isFinite(activeBlizzardIntensity)) {
			throw new IllegalArgumentException("Forecast input must be finite");
		}
		// An active blizzard forces the chance to 1.0 even when automatic blizzards are disabled.
		if (activeBlizzardIntensity > 0.0D) return 1.0D;
		if (!automaticBlizzardsEnabled) return 0.0D;
		double coldRisk = Math.clamp(
				(20.0D - globalCelsius) / 50.0D,
				0.0D,
				1.0D
		);
		// The chance ranges from 0.08 to 0.43. For example, at -5 °C the cold risk is 25 / 50 =
		// 0.5, giving 0.255.
		return 0.08D + 0.35D * coldRisk;
	}

	public boolean rollsBlizzard(long worldSeed, long day, double probability) {
		long mixed = mix64(worldSeed ^ (day * -7046029254386353131L));
		// The top 53 bits of the mixed value become a uniform double in [0, 1).
		double roll = (mixed >>> 11) * 0x1.0p-53;
		return roll < Math.clamp(probability, 0.0D, 1.0D);
	}

	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}
}
