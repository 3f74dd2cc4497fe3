/*
 * Adapts event lifecycle calls to the outbreak service, which is looked up from the context's
 * services on every call and holds all outbreak state. Phase changes and ticks pass the event
 * snapshot with the current game tick; stopping removes the instance's state.
 */
package dev.tellenex.disease;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

/** Exposes the disease layer as an Tellenex event. */
public final class DiseaseOutbreakEventDefinition implements EventDefinition {
    /** Registry identifier of the outbreak event. */
    public static final String ID = "disease_outbreak";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onPhaseChanged(
            EventExecutionContext context,
            EventSnapshot previous,
            EventSnapshot current) {
        // Only the new snapshot is forwarded; the previous one is not used.
        context.services().require(DiseaseOutbreakService.class)
                .phaseChanged(current, context.gameTick());
    }

    @Override
    public void onTick(EventExecutionContext context, EventSnapshot event) {
        context.services().require(DiseaseOutbreakService.class)
                .tick(event, context.gameTick());
    }

    @Override
    public void onStopped(EventExecutionContext context, EventSnapshot event, StopMode mode) {
        // State is dropped by instance id whatever the stop mode.
        context.services().require(DiseaseOutbreakService.class).remove(event.instanceId());
    }
}
