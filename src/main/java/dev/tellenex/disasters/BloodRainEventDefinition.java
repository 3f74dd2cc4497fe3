/*
 * Event definition for blood_rain that looks up BloodRainService from the context's services on
 * every callback. It forwards the new snapshot on phase changes, the snapshot with the context's
 * game tick on each tick, and the instance id on stop.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

/** Routes blood-rain phase changes, ticks and stops to the blood-rain service. */
public final class BloodRainEventDefinition implements EventDefinition {
  public static final String ID = "blood_rain";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public void onPhaseChanged(EventExecutionContext context, EventSnapshot previous, EventSnapshot current) {
    // Only the current snapshot is passed; previous is not used.
    context.services().require(BloodRainService.class).phaseChanged(current);
  }

  @Override
  public void onTick(EventExecutionContext context, EventSnapshot event) {
    context.services().require(BloodRainService.class).tick(event, context.gameTick());
  }

  @Override
  public void onStopped(EventExecutionContext context, EventSnapshot event, StopMode mode) {
    // The stop mode is not forwarded; the service receives only the instance id.
    context.services().require(BloodRainService.class).stop(event.instanceId());
  }
}
