/*
 * Plugs the storm event type into the event framework by forwarding phase changes, ticks and stops
 * to the StormService that the context's service registry returns through require, along with the
 * context's game tick. The previous snapshot and the stop mode are not used, because a stop always
 * goes through StormService.stop.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

/** Storm event definition; delegates its lifecycle callbacks to the storm service. */
public final class StormEventDefinition implements EventDefinition {
	public static final String ID = "storm";

	@Override
	public String id() {
		return ID;
	}

	@Override
	public void onPhaseChanged(EventExecutionContext context, EventSnapshot previous, EventSnapshot current) {
		context.services().require(StormService.class).phaseChanged(current, context.gameTick());
	}

	@Override
	public void onTick(EventExecutionContext context, EventSnapshot event) {
		context.services().require(StormService.class).tick(event, context.gameTick());
	}

	@Override
	public void onStopped(EventExecutionContext context, EventSnapshot event, StopMode mode) {
		context.services().require(StormService.class).stop(event.instanceId());
	}
}
