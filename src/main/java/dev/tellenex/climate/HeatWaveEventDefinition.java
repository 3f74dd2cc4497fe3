/*
 * Event definition that raises world temperature during a heat wave through a per-instance
 * modifier on WorldTemperatureService. Each tick and phase change sets the modifier to the
 * intensity-scaled rise times an envelope. The envelope ramps 0 to 1 during WARNING, holds 1 in
 * ACTIVE and ramps 1 to 0 in RECOVERY. Terminal phases and stopping remove the modifier; unlike
 * the cold wave, nothing is announced.
 */
package dev.tellenex.climate;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

public final class HeatWaveEventDefinition implements EventDefinition {

    public static final String ID = "heat_wave";
    public static final double MINIMUM_TARGET_CELSIUS = 20.0;
    public static final double MAXIMUM_TARGET_CELSIUS = 50.0;
    /**
     * Intensity 1 maps to this rise, so target temperatures span 20 to 50 °C.
     */
    private static final double MAXIMUM_RISE_CELSIUS = 30.0;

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
        updateTemperature(context, current);
    }

    @Override
    public void onTick(
            EventExecutionContext context,
            EventSnapshot event
    ) {
        updateTemperature(context, event);
    }

    @Override
    public void onStopped(
            EventExecutionContext context,
            EventSnapshot event,
            StopMode mode
    ) {
        context.services()
                .require(WorldTemperatureService.class)
                .removeEventModifier(event.instanceId());
    }

    public static double intensityForTargetTemperature(double targetCelsius) {
        if (!Double.isFinite(targetCelsius)
                || targetCelsius < MINIMUM_TARGET_CELSIUS
                || targetCelsius > MAXIMUM_TARGET_CELSIUS) {
            throw new IllegalArgumentException(
                    "Heat wave target temperature is outside the supported range"
            );
        }
        // Example: a 35 °C target gives (35 - 20) / 30 = 0.5; the endpoints are inclusive and
        // non-finite values are rejected.
        return (targetCelsius - MINIMUM_TARGET_CELSIUS)
                / (MAXIMUM_TARGET_CELSIUS - MINIMUM_TARGET_CELSIUS);
    }

    public static double targetTemperatureCelsius(EventSnapshot event) {
        // Measured up from a fixed 20 °C base, not from the current temperature; intensity 0.5
        // gives 35 °C.
        return MINIMUM_TARGET_CELSIUS
                + MAXIMUM_RISE_CELSIUS * event.intensity().value();
    }

    static double modifierCelsius(EventSnapshot event, long gameTick) {
        double rise = MAXIMUM_RISE_CELSIUS * event.intensity().value();
        // Example: intensity 0.4 gives a 12 °C rise, so a quarter of the way into WARNING the
        // modifier is +3.
        return rise * phaseEnvelope(event, gameTick);
    }

    private static void updateTemperature(
            EventExecutionContext context,
            EventSnapshot event
    ) {
        WorldTemperatureService temperature =
                context.services().require(WorldTemperatureService.class);
        if (event.phase().isTerminal()) {
            temperature.removeEventModifier(event.instanceId());
        } else {
            temperature.setEventModifier(
                    event.instanceId(),
                    modifierCelsius(event, context.gameTick())
            );
        }
    }

    private static double phaseEnvelope(EventSnapshot event, long gameTick) {
        return switch (event.phase()) {
            case SCHEDULED, COMPLETED, CANCELLED -> 0.0;
            case WARNING -> phaseProgress(event, gameTick);
            case ACTIVE -> 1.0;
            case RECOVERY -> 1.0 - phaseProgress(event, gameTick);
        };
    }

    private static double phaseProgress(EventSnapshot event, long gameTick) {
        long duration = event.phaseEndsAtTick() - event.phaseStartedAtTick();
        // A zero-length or inverted phase counts as fully progressed, which avoids dividing by
        // zero.
        if (duration <= 0L) {
            return 1.0;
        }
        return Math.clamp((gameTick - event.phaseStartedAtTick()) / (double) duration, 0.0, 1.0);
    }
}
