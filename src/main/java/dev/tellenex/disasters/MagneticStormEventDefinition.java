/*
 * Registers the magnetic storm event type and forwards each of its ticks, with the current game
 * tick, to MagneticStormService; phase changes and stops are not overridden here.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventDefinition;
import dev.tellenex.events.EventExecutionContext;
import dev.tellenex.events.EventSnapshot;

public final class MagneticStormEventDefinition implements EventDefinition {
    public static final String ID = "magnetic_storm";

    @Override public String id() { return ID; }

    @Override
    public void onTick(EventExecutionContext executionContext, EventSnapshot event) {
        executionContext.services().require(MagneticStormService.class)
                .tick(event, executionContext.gameTick());
    }
}
