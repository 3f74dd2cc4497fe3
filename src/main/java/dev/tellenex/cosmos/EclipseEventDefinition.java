/*
 * Bridges the event framework's eclipse lifecycle to EclipseService. Phase changes and ticks
 * forward the current snapshot with the game tick, and stopping drops the instance's state by id.
 * The service is looked up on each callback, so it must already be registered when the event runs.
 */
package dev.tellenex.cosmos;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

public final class EclipseEventDefinition implements EventDefinition {
    public static final String ID = "eclipse";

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
        context.services().require(EclipseService.class).phaseChanged(current, context.gameTick());
    }

    @Override
    public void onTick(EventExecutionContext context, EventSnapshot event) {
        context.services().require(EclipseService.class).tick(event, context.gameTick());
    }

    @Override
    public void onStopped(EventExecutionContext context, EventSnapshot event, StopMode mode) {
        // The stop mode is ignored, so every kind of stop clears both the threat and the
        // night-transition state for this instance.
        context.services().require(EclipseService.class).remove(event.instanceId());
    }
}
