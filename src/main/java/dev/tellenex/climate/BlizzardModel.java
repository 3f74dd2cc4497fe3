package dev.tellenex.climate;

/** Pure, deterministic blizzard formulas. */
public final class BlizzardModel {
	/** Covered/indoor exposure retained as a fraction of open-air blizzard strength. */
	public static final double SHELTER_EXPOSURE = 0.20D;
	/** Additional perceived cold produced by one exposed, fully intense blizzard. */
	public static final double MAXIMUM_EXTRA_CHILL_CELSIUS = 8.0D;
	/** Full leather stops suppressing mild cold below this ambient temperature. */
	public static final double MILD_COLD_LEATHER_LIMIT_CELSIUS = -10.0D;
	/** Depth, in blocks, treated as underground. */
	public static final int UNDERGROUND_DEPTH_BLOCKS = 8;

	private BlizzardModel() {}

	/** Open air remains fully exposed; sheltered spaces attenuate and underground blocks it entirely. */
	public static double exposure(boolean sheltered, boolean underground) {
		// Underground wins over sheltered.
		if (underground) return 0.0D;
		return sheltered ? SHELTER_EXPOSURE : 1.0D;
	}

	public static double effectiveIntensity(double intensity, double exposure) {
		// Both inputs are clamped, so the result stays within 0 to 1.
		return Math.clamp(intensity, 0.0D, 1.0D) * Math.clamp(exposure, 0.0D, 1.0D);
	}

	public static double extraChillCelsius(double intensity, double exposure) {
		return MAXIMUM_EXTRA_CHILL_CELSIUS * effectiveIntensity(intensity, exposure);
	}

	public static double snowAnimationSpeed(double intensity, double exposure) {
		// From 1x in calm or covered air up to 3x in a full open blizzard.
		return 1.0D + 2.0D * effectiveIntensity(intensity, exposure);
	}

	public static int snowLayerIncrement(double intensity) {
		// 1 to 3 layers. 0.24 rounds to 1 layer and 0.25 to 2, since Math.round(0.5) is 1.
		return 1 + (int) Math.round(2.0D * Math.clamp(intensity, 0.0D, 1.0D));
	}

	public static boolean leatherSuppressesMildCold(
			boolean fullLeather,
			double ambientCelsius,
			double bodyCelsius,
			double coldDamageStartBodyCelsius,
			double effectiveBlizzardIntensity
	) {
		// All four must hold; protection ends once ambient falls below -10 °C or effective
		// intensity reaches 0.25.
		return fullLeather
				&& ambientCelsius >= MILD_COLD_LEATHER_LIMIT_CELSIUS
				&& bodyCelsius > coldDamageStartBodyCelsius
				&& effectiveBlizzardIntensity < 0.25D;
	}
}
