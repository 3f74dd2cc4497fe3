/*
 * Connects the flood event type to FloodService. Phase changes, ticks and stops of each flood
 * instance are forwarded to the service, which is fetched from the execution context on every
 * call, so the definition keeps no state of its own.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

public final class FloodEventDefinition implements EventDefinition {
    public static final String ID = "flood";

    @Override public String id() { return ID; }

    @Override
    public void onPhaseChanged(EventExecutionContext executionContext, EventSnapshot old,
                               EventSnapshot current) {
        executionContext.services().require(FloodService.class).phaseChanged(current);
    }

    @Override
    public void onTick(EventExecutionContext executionContext, EventSnapshot event) {
        executionContext.services().require(FloodService.class)
                .tick(event, executionContext.gameTick());
    }

    @Override
    public void onStopped(EventExecutionContext executionContext, EventSnapshot event,
                          StopMode stopMode) {
        // The stop mode passed on here decides inside FloodService whether placed water is rolled
        // back or left in the world.
        executionContext.services().require(FloodService.class).stop(event.instanceId(), stopMode);
    }
}
