/*
 * Connects the sandstorm event type to SandstormService, forwarding phase changes with the current
 * game tick, every tick, and stops, and looking the service up from the execution context on each
 * call.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

public final class SandstormEventDefinition implements EventDefinition {
    public static final String ID = "sandstorm";

    @Override public String id() { return ID; }

    @Override
    public void onPhaseChanged(EventExecutionContext executionContext, EventSnapshot old,
                               EventSnapshot current) {
        executionContext.services().require(SandstormService.class)
                .phaseChanged(current, executionContext.gameTick());
    }

    @Override
    public void onTick(EventExecutionContext executionContext, EventSnapshot event) {
        executionContext.services().require(SandstormService.class)
                .tick(event, executionContext.gameTick());
    }

    @Override
    public void onStopped(EventExecutionContext executionContext, EventSnapshot event,
                          StopMode stopMode) {
        // Every stop mode takes the same path: the instance is removed from the service, and the
        // stop mode argument is not used.
        executionContext.services().require(SandstormService.class).remove(event.instanceId());
    }
}
