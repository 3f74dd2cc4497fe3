/*
 * Unit tests for EventManager with no server. It is built with a limit of 8, an empty service
 * registry, a publisher that collects each published snapshot into a list, and an in-memory
 * repository. Ticking the manager moves events through their phases, publishes each change, and
 * keeps the repository equal to the running events.
 */
package dev.tellenex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.core.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EventManagerTest {
    private final List<EventSnapshot> published = new ArrayList<>();
    private final InMemoryEventStateRepository repository = new InMemoryEventStateRepository();
    /**
     * The publisher is published::add, so the list records every phase change in order.
     */
    private final EventManager manager = new EventManager(8, new ServiceRegistry(), published::add, repository);

    @Test
    void aLateTickCrossesEveryDuePhaseAndEachStartsWhereTheLastEnded() {
        manager.registerDefinition(new TestEventDefinition());
        // With timings 100, 20, 30, 0 and scheduling at tick 0, warning starts at 100, active at
        // 120 and active ends at 150.
        manager.schedule(request(TestEventDefinition.ID, new EventTimings(100, 20, 30, 0)), 0);

        // One late tick at 135 must pass every phase due by then, not only the next one.
        manager.tick(135);

        EventSnapshot event = manager.snapshots().getFirst();
        assertEquals(List.of(EventPhase.SCHEDULED, EventPhase.WARNING, EventPhase.ACTIVE),
                published.stream().map(EventSnapshot::phase).toList());
        // ACTIVE starts at 120, where warning ended, not at 135, when the tick came.
        assertEquals(120, event.phaseStartedAtTick());
        assertEquals(150, event.phaseEndsAtTick());
        // The repository holds exactly the running event after the tick.
        assertEquals(List.of(event), repository.load());

        // No recovery time: ACTIVE goes straight to COMPLETED, which is published and dropped.
        manager.tick(150);
        // The COMPLETED snapshot is published before the event is dropped from the manager and the
        // repository.
        assertEquals(EventPhase.COMPLETED, published.getLast().phase());
        assertTrue(manager.snapshots().isEmpty());
        assertTrue(repository.load().isEmpty());
    }

    @Test
    void anUnknownTypeIsNeitherScheduledNorRestored() {
        // Scheduling an unregistered type fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> manager.schedule(request("unknown_event", new EventTimings(0, 0, 20, 0)), 0));
        EventSnapshot saved = new EventSnapshot(UUID.randomUUID(), "unknown_event", EventPhase.ACTIVE, new EventArea.Global(),
                new EventIntensity(0.5), new EventTimings(0, 0, 20, 0), 0, 0, 20);
        // Restoring a saved snapshot of an unregistered type fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> manager.restore(List.of(saved)));
        // Neither failure publishes anything.
        assertTrue(published.isEmpty());
    }

    private static EventRequest request(String typeId, EventTimings timings) {
        return new EventRequest(typeId, new EventArea.Global(), new EventIntensity(0.5), timings);
    }
}
