/*
 * Defines the blizzard event type, whose intensity is the temperature drop below 20 °C divided by
 * a 60 °C maximum. On each tick and phase change it writes a temperature modifier and a visual
 * intensity, both keyed by the event instance id, into WorldTemperatureService and
 * BlizzardStateService. Both values are scaled by a phase envelope that ramps up during warning,
 * holds at full while active and ramps down during recovery. Terminal phases and stopping remove
 * both entries.
 */
package dev.tellenex.climate;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

public final class BlizzardEventDefinition implements EventDefinition {
	public static final String ID = "blizzard";

	/** Coldest supported target temperature. */
	public static final double MINIMUM_TARGET_CELSIUS = -40.0D;
	/** Warmest supported target temperature. */
	public static final double MAXIMUM_TARGET_CELSIUS = -5.0D;

	/**
	 * Intensity 1.0 means a 60 °C drop, taking 20 °C down to -40 °C, which matches
	 * MINIMUM_TARGET_CELSIUS.
	 */
	private static final double MAXIMUM_DROP_CELSIUS = 60.0D;

	@Override
	public String id() {
		return ID;
	}

	@Override
	public void onPhaseChanged(
			EventExecutionContext context,
			EventSnapshot previous,
			EventSnapshot current
	) {
		update(context, current);
	}

	@Override
	public void onTick(EventExecutionContext context, EventSnapshot event) {
		update(context, event);
	}

	@Override
	public void onStopped(
			EventExecutionContext context,
			EventSnapshot event,
			StopMode mode
	) {
		context.services().require(WorldTemperatureService.class)
				.removeEventModifier(event.instanceId());
		context.services().require(BlizzardStateService.class).remove(event.instanceId());
	}

	/** Maps the requested temperature to blizzard intensity, measured as a drop from 20 °C. */
	public static double intensityForTargetTemperature(double targetCelsius) {
		// Only targets from -40 to -5 °C are accepted, which map to intensities from 1.0 down to
		// 25 / 60 ≈ 0.417. NaN and infinities are rejected as well.
		if (!Double.isFinite(targetCelsius)
				|| targetCelsius < MINIMUM_TARGET_CELSIUS
				|| targetCelsius > MAXIMUM_TARGET_CELSIUS) {
			throw new IllegalArgumentException(
					"Blizzard target temperature is outside the supported range"
			);
		}
		return (20.0D - targetCelsius)
				/ MAXIMUM_DROP_CELSIUS;
	}

	/**
	 * This is the inverse of intensityForTargetTemperature. For example, intensity 0.5 gives 20 -
	 * 30 = -10 °C.
	 */
	public static double targetTemperatureCelsius(EventSnapshot event) {
		return 20.0D
				- MAXIMUM_DROP_CELSIUS * event.intensity().value();
	}

	static double modifierCelsius(EventSnapshot event, long gameTick) {
		double drop = MAXIMUM_DROP_CELSIUS * event.intensity().value();
		return -drop * phaseEnvelope(event, gameTick);
	}

	static double visualIntensity(EventSnapshot event, long gameTick) {
		// A floor of 0.35 keeps weak blizzards visible. For intensities of 1 or less, the product
		// with the 0 to 1 envelope stays within the range BlizzardStateService.update accepts.
		double peak = Math.max(0.35D, event.intensity().value());
		return peak * phaseEnvelope(event, gameTick);
	}

	private static void update(EventExecutionContext context, EventSnapshot event) {
		WorldTemperatureService temperature = context.services()
				.require(WorldTemperatureService.class);
		BlizzardStateService blizzard = context.services().require(BlizzardStateService.class);
		// Terminal phases clear both services instead of writing a zero modifier.
		if (event.phase().isTerminal()) {
			temperature.removeEventModifier(event.instanceId());
			blizzard.remove(event.instanceId());
			return;
		}
		temperature.setEventModifier(event.instanceId(),
				modifierCelsius(event, context.gameTick()));
		blizzard.update(event.instanceId(), visualIntensity(event, context.gameTick()));
	}

	private static double phaseEnvelope(EventSnapshot event, long gameTick) {
		return switch (event.phase()) {
			case SCHEDULED,
					COMPLETED,
					CANCELLED -> 0.0D;
			// Warning ramps linearly. For example, 300 of 1200 ticks into warning gives 0.25 of
			// the full drop.
			case WARNING -> phaseProgress(event, gameTick);
			case ACTIVE -> 1.0D;
			case RECOVERY -> 1.0D - phaseProgress(event, gameTick);
		};
	}

	private static double phaseProgress(EventSnapshot event, long gameTick) {
		long duration = event.phaseEndsAtTick() - event.phaseStartedAtTick();
		// A phase with zero or negative length counts as finished, which avoids dividing by zero.
		// Warning then jumps straight to full strength and recovery to none.
		if (duration <= 0L) return 1.0D;
		return Math.clamp(
				(double) (gameTick - event.phaseStartedAtTick()) / duration,
				0.0D,
				1.0D
		);
	}
}
