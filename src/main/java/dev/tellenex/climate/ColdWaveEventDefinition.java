/*
 * Event definition that lowers world temperature during a cold wave through a per-instance
 * modifier on WorldTemperatureService. On each tick and phase change it recomputes the modifier
 * from phase and intensity: it ramps in during WARNING, holds during ACTIVE and ramps out during
 * RECOVERY. Terminal phases and stopping remove the modifier. Phase changes and stops also
 * broadcast the resulting global temperature through the announcement service.
 */
package dev.tellenex.climate;

import dev.tellenex.events.EventAnnouncementService;
import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

import java.util.Locale;

public final class ColdWaveEventDefinition implements EventDefinition {

    public static final String ID = "cold_wave";
    public static final double MINIMUM_TARGET_CELSIUS = -40.0;
    public static final double MAXIMUM_TARGET_CELSIUS = 20.0;
    /**
     * Intensity 1 maps to this drop, so target temperatures span 20 °C down to -40 °C.
     */
    public static final double MAXIMUM_DROP_CELSIUS = 60.0;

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
        announceTemperature(context);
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
        announceTemperature(context);
    }

    /**
     * Example: intensity 0.5 gives a maximum drop of 30. Halfway through WARNING the modifier is
     * -15, during ACTIVE it is -30, and three quarters into RECOVERY it is -7.5.
     */
    static double modifierCelsius(EventSnapshot event, long gameTick) {
        double maximumDrop = maximumDrop(event);
        return switch (event.phase()) {
            case SCHEDULED, COMPLETED, CANCELLED -> 0.0;
            case WARNING -> -maximumDrop * phaseProgress(event, gameTick);
            case ACTIVE -> -maximumDrop;
            case RECOVERY -> -maximumDrop * (1.0 - phaseProgress(event, gameTick));
        };
    }

    public static double intensityForTargetTemperature(double targetCelsius) {
        if (!Double.isFinite(targetCelsius)
                || targetCelsius < MINIMUM_TARGET_CELSIUS
                || targetCelsius > MAXIMUM_TARGET_CELSIUS) {
            throw new IllegalArgumentException(
                    "Cold wave target must be between -40.0 and 20.0 °C"
            );
        }
        // Inverse of targetTemperatureCelsius: a -10 °C target gives (20 - -10) / 60 = 0.5; the
        // bounds are inclusive, and NaN or infinity is rejected.
        return (MAXIMUM_TARGET_CELSIUS - targetCelsius) / MAXIMUM_DROP_CELSIUS;
    }

    public static double targetTemperatureCelsius(EventSnapshot event) {
        // The target is measured down from a fixed 20 °C, not from the current global temperature.
        return MAXIMUM_TARGET_CELSIUS - maximumDrop(event);
    }

    private static void updateTemperature(
            EventExecutionContext context,
            EventSnapshot event
    ) {
        WorldTemperatureService temperature =
                context.services().require(WorldTemperatureService.class);
        // Terminal phases remove the instance's modifier rather than setting it to zero.
        if (event.phase().isTerminal()) {
            temperature.removeEventModifier(event.instanceId());
            return;
        }
        temperature.setEventModifier(
                event.instanceId(),
                modifierCelsius(event, context.gameTick())
        );
    }

    private static double maximumDrop(EventSnapshot event) {
        return MAXIMUM_DROP_CELSIUS * event.intensity().value();
    }

    private static double phaseProgress(EventSnapshot event, long gameTick) {
        // A zero-length or inverted phase counts as complete, which avoids dividing by zero.
        long duration = event.phaseEndsAtTick() - event.phaseStartedAtTick();
        if (duration <= 0L) {
            return 1.0;
        }
        // Ticks before the phase start or past its end clamp progress to 0 or 1.
        double progress = (double) (gameTick - event.phaseStartedAtTick()) / duration;
        return Math.clamp(progress, 0.0, 1.0);
    }

    private static String formatCelsius(double value) {
        // Locale.ROOT keeps a dot as the decimal separator, and the sign is always printed: 5
        // becomes "+5.0 °C" and -12 becomes "-12.0 °C".
        return String.format(Locale.ROOT, "%+.1f °C", value);
    }

    private static void announceTemperature(EventExecutionContext context) {
        WorldTemperatureService temperature =
                context.services().require(WorldTemperatureService.class);
        context.services().require(EventAnnouncementService.class)
                .announce("Температура: " + formatCelsius(temperature.globalTemperatureCelsius()));
    }
}
