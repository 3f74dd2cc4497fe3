/*
 * Connects the endless night event to the event lifecycle by passing each callback to the shared
 * EndlessNightService, with the current game tick. The service is looked up from the context on
 * every call. Phase changes and ticks update the effect, and a stop discards the event's state.
 */
package dev.tellenex.cosmos;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

public final class EndlessNightEventDefinition implements EventDefinition {
    public static final String ID = "endless_night";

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
        context.services().require(EndlessNightService.class)
            .phaseChanged(current, context.gameTick());
    }

    @Override
    public void onTick(EventExecutionContext context, EventSnapshot event) {
        context.services().require(EndlessNightService.class).tick(event, context.gameTick());
    }

    @Override
    public void onStopped(EventExecutionContext context, EventSnapshot event, StopMode mode) {
        context.services().require(EndlessNightService.class).remove(event.instanceId());
    }
}
