/*
 * Registers the earthquake event type under the id "earthquake" and routes its phase changes,
 * ticks and stops to EarthquakeService. The service is looked up from the context's services on
 * each call, and it receives the current snapshot, the game tick or the stop mode.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

public final class EarthquakeEventDefinition implements EventDefinition {
    public static final String ID = "earthquake";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onPhaseChanged(EventExecutionContext context, EventSnapshot previous, EventSnapshot current) {
        context.services().require(EarthquakeService.class).phaseChanged(current);
    }

    @Override
    public void onTick(EventExecutionContext context, EventSnapshot event) {
        context.services().require(EarthquakeService.class).tick(event, context.gameTick());
    }

    @Override
    public void onStopped(EventExecutionContext context, EventSnapshot event, StopMode mode) {
        context.services().require(EarthquakeService.class).stop(event.instanceId(), mode);
    }
}
