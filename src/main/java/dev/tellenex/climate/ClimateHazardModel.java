package dev.tellenex.climate;

/** Pure climate hazard calculations. */
public final class ClimateHazardModel {
	private ClimateHazardModel() {}

	public static double effectiveAmbientCelsius(
			double measuredAmbientCelsius,
			double safeAmbientCelsius,
			double hazardStrength
	) {
		if (!Double.isFinite(measuredAmbientCelsius)
				|| !Double.isFinite(safeAmbientCelsius)
				|| !Double.isFinite(hazardStrength)) {
			throw new IllegalArgumentException("Climate hazard values must be finite");
		}
		// Linear blend: strength 0 gives the safe value, 1 the measured one. Safe 10, measured -20
		// and 0.5 give -5.
		double strength = Math.clamp(hazardStrength, 0.0D, 1.0D);
		return safeAmbientCelsius
				+ (measuredAmbientCelsius - safeAmbientCelsius) * strength;
	}
}
