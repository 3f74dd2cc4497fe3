/*
 * Immutable accessibility scaling values, each checked on construction to lie within [0, 1]. The
 * with methods return a new record with one value replaced, which re-runs the same validation.
 */
package dev.tellenex.clientconfig;

public record AccessibilitySettings(
	int schemaVersion,
	double flashIntensity,
	double cameraShakeIntensity,
	double visualDistortionIntensity,
	double atmosphericSoundVolume
) {
	public static final int CURRENT_SCHEMA_VERSION = 1;

	/**
	 * NaN and infinite values are rejected along with anything outside 0 to 1, while schemaVersion
	 * is not checked.
	 */
	public AccessibilitySettings {
		validate("flashIntensity", flashIntensity);
		validate("cameraShakeIntensity", cameraShakeIntensity);
		validate("visualDistortionIntensity", visualDistortionIntensity);
		validate("atmosphericSoundVolume", atmosphericSoundVolume);
	}

	public static AccessibilitySettings defaults() {
		return new AccessibilitySettings(CURRENT_SCHEMA_VERSION, 1.0, 1.0, 1.0, 1.0);
	}

	/**
	 * Every with method stamps CURRENT_SCHEMA_VERSION, so changing any one value also upgrades a
	 * record built with an older version.
	 */
	public AccessibilitySettings withFlashIntensity(double value) {
		return new AccessibilitySettings(
			CURRENT_SCHEMA_VERSION,
			value,
			cameraShakeIntensity,
			visualDistortionIntensity,
			atmosphericSoundVolume
		);
	}

	public AccessibilitySettings withCameraShakeIntensity(double value) {
		return new AccessibilitySettings(
			CURRENT_SCHEMA_VERSION,
			flashIntensity,
			value,
			visualDistortionIntensity,
			atmosphericSoundVolume
		);
	}

	public AccessibilitySettings withVisualDistortionIntensity(double value) {
		return new AccessibilitySettings(
			CURRENT_SCHEMA_VERSION,
			flashIntensity,
			cameraShakeIntensity,
			value,
			atmosphericSoundVolume
		);
	}

	public AccessibilitySettings withAtmosphericSoundVolume(double value) {
		return new AccessibilitySettings(
			CURRENT_SCHEMA_VERSION,
			flashIntensity,
			cameraShakeIntensity,
			visualDistortionIntensity,
			value
		);
	}

	private static void validate(String name, double value) {
		// Both ends are inclusive: 0.0 and 1.0 pass, and -0.0 also passes because it compares
		// equal to 0.0.
		if (!Double.isFinite(value) || value < 0.0 || value > 1.0) {
			throw new IllegalArgumentException(name + " must be between zero and one");
		}
	}
}
