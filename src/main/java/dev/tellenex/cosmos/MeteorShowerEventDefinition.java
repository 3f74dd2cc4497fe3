/*
 * Routes the event kernel's callbacks for the "meteor_shower" event to MeteorShowerService, which
 * it looks up from the context on every call. A phase change passes only the new snapshot, a tick
 * passes the snapshot with the context's game tick, and a stop passes the instance id and stop
 * mode.
 */
package dev.tellenex.cosmos;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

/** Bridges the generic event kernel to the meteor shower service. */
public final class MeteorShowerEventDefinition implements EventDefinition {
  public static final String ID = "meteor_shower";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public void onPhaseChanged(
    EventExecutionContext context,
    EventSnapshot previous,
    EventSnapshot current) {
    context.services().require(MeteorShowerService.class).phaseChanged(current);
  }

  @Override
  public void onTick(EventExecutionContext context, EventSnapshot event) {
    context.services().require(MeteorShowerService.class).tick(event, context.gameTick());
  }

  @Override
  public void onStopped(
    EventExecutionContext context,
    EventSnapshot event,
    StopMode mode) {
    context.services().require(MeteorShowerService.class).stop(event.instanceId(), mode);
  }
}
