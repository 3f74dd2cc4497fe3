/*
 * Supplies the behavior for one event type, keyed by id. EventManager calls these hooks on phase
 * changes, on each scheduler run and on manual stops; each hook does nothing by default.
 */
package dev.tellenex.events;

public interface EventDefinition {
    String id();

    default void onPhaseChanged(
        EventExecutionContext context,
        EventSnapshot previous,
        EventSnapshot current
    ) {}

    default void onTick(
        EventExecutionContext context,
        EventSnapshot event
    ) {}

    default void onStopped(
        EventExecutionContext context,
        EventSnapshot event,
        StopMode mode
    ) {}
}
