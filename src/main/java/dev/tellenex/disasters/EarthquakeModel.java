/*
 * Static formulas for an earthquake, all pure and without shared state. visualIntensity scales the
 * event's intensity by how far it is into its current phase, and the service feeds that result
 * into the per-intensity formulas for pulse timing, camera shake, push strength, dust count and
 * damage. Every formula except exposure first requires an intensity in 0..1 and throws for values
 * outside that range or NaN.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;

public final class EarthquakeModel {
	private static final double MAXIMUM_CAMERA_AMPLITUDE_DEGREES = 2.0;
	private static final double MAXIMUM_HORIZONTAL_IMPULSE = 0.13;
	private static final int SLOWEST_PULSE_INTERVAL_TICKS = 80;
	private static final int FASTEST_PULSE_INTERVAL_TICKS = 20;
	private static final int SLOWEST_DAMAGE_INTERVAL_TICKS = 180;
	private static final int FASTEST_DAMAGE_INTERVAL_TICKS = 80;
	private static final double DAMAGE_THRESHOLD = 0.72;

	private EarthquakeModel() {
	}

	/**
	 * SCHEDULED and terminal phases return 0 before the envelope is consulted.
	 */
	public static double visualIntensity(EventSnapshot event, long gameTick) {
		if (event.phase().isTerminal() || event.phase() == EventPhase.SCHEDULED) {
			return 0.0;
		}
		return event.intensity().value() * phaseEnvelope(event, gameTick);
	}

	/**
	 * Runs linearly from 80 ticks at intensity 0 to 20 at intensity 1, e.g. 0.5 gives 80 - 60 *
	 * 0.5 = 50.
	 */
	public static int pulseIntervalTicks(double intensity) {
		validateIntensity(intensity);
		return (int) Math.round(SLOWEST_PULSE_INTERVAL_TICKS
				- (SLOWEST_PULSE_INTERVAL_TICKS - FASTEST_PULSE_INTERVAL_TICKS) * intensity);
	}

	/**
	 * Grows with the square of intensity from 0.15 to 2.0 degrees, e.g. 0.5 gives 0.15 + 1.85 *
	 * 0.25 = 0.6125.
	 */
	public static double cameraAmplitudeDegrees(double intensity) {
		validateIntensity(intensity);
		return 0.15 + (MAXIMUM_CAMERA_AMPLITUDE_DEGREES - 0.15) * intensity * intensity;
	}

	public static double horizontalImpulse(double intensity) {
		validateIntensity(intensity);
		return 0.015 + (MAXIMUM_HORIZONTAL_IMPULSE - 0.015) * intensity * intensity;
	}

	public static int dustParticlesPerPulse(double intensity) {
		validateIntensity(intensity);
		// Zero intensity yields no dust, otherwise 2 to 12 particles, e.g. 0.5 gives 2 + 5 = 7.
		return intensity <= 0.0 ? 0 : 2 + (int) Math.round(10.0 * intensity);
	}

	public static int damageIntervalTicks(double intensity) {
		validateIntensity(intensity);
		return (int) Math.round(SLOWEST_DAMAGE_INTERVAL_TICKS
				- (SLOWEST_DAMAGE_INTERVAL_TICKS - FASTEST_DAMAGE_INTERVAL_TICKS) * intensity);
	}

	public static float damage(double intensity) {
		validateIntensity(intensity);
		// Below 0.72 there is no damage; from there damage runs from 0.86 up to 1.0 at intensity
		// 1.
		if (intensity < DAMAGE_THRESHOLD) {
			return 0.0F;
		}
		return (float) (0.5 + intensity * 0.5);
	}

	/**
	 * Airborne entities get 0.4, water multiplies by 0.35 and underground by 1.25, e.g. grounded,
	 * wet and underground gives 1.0 * 0.35 * 1.25 = 0.4375; the maximum is 1.25 for grounded, dry
	 * and underground.
	 */
	public static double exposure(boolean grounded, boolean inWater, boolean underground) {
		double exposure = grounded ? 1.0 : 0.4;
		if (inWater) {
			exposure *= 0.35;
		}
		if (underground) {
			exposure *= 1.25;
		}
		return Math.clamp(exposure, 0.0, 1.25);
	}

	private static double phaseEnvelope(EventSnapshot event, long gameTick) {
		var duration = event.phaseEndsAtTick() - event.phaseStartedAtTick();
		// A phase with no length cannot be scaled by progress, so it is either fully on (ACTIVE)
		// or off.
		if (duration <= 0L) {
			return event.phase() == EventPhase.ACTIVE ? 1.0 : 0.0;
		}
		var progress = Math.clamp((double) (gameTick - event.phaseStartedAtTick()) / duration, 0.0, 1.0);
		return switch (event.phase()) {
			// WARNING eases in and RECOVERY eases out, e.g. progress 0.25 gives 0.15625 while
			// warning and smoothStep(0.75) = 0.84375 while recovering.
			case WARNING -> smoothStep(progress);
			case ACTIVE -> 1.0;
			case RECOVERY -> smoothStep(1.0 - progress);
			case SCHEDULED, COMPLETED, CANCELLED -> 0.0;
		};
	}

	private static double smoothStep(double value) {
		return value * value * (3.0 - 2.0 * value);
	}

	private static void validateIntensity(double intensity) {
		if (!Double.isFinite(intensity) || intensity < 0.0 || intensity > 1.0) {
			throw new IllegalArgumentException("Earthquake intensity must be between zero and one");
		}
	}
}
