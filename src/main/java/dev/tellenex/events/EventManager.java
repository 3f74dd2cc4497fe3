/*
 * Moves every live event instance through the phases SCHEDULED, an optional WARNING, ACTIVE and an
 * optional RECOVERY to COMPLETED, or to CANCELLED when stopped. schedule adds an instance, tick
 * advances instances whose phase end tick has passed and calls the definition hooks, and stop
 * cancels one. Each change is published through the sync publisher, and the live set is saved to
 * the current repository. All public methods synchronize on the manager, so map changes and
 * repository swaps share one lock.
 */
package dev.tellenex.events;

import dev.tellenex.core.ServiceRegistry;
import dev.tellenex.network.EventSyncPublisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

public final class EventManager {
    /**
     * A type id starts with a lowercase letter, followed by lowercase letters, digits,
     * underscores, dots or hyphens; test_event.1 passes.
     */
    private static final Pattern VALID_TYPE_ID =
        Pattern.compile("[a-z][a-z0-9_.-]*");

    private final int maxConcurrentEvents;
    private final ServiceRegistry services;
    private final EventSyncPublisher publisher;
    /**
     * This field is not final because attachRepository and detachRepository swap the storage
     * target.
     */
    private EventStateRepository repository;
    private final Map<String, EventDefinition> definitions =
        new LinkedHashMap<>();
    /**
     * Holds only non-terminal instances, in scheduling order; an instance is removed as soon as it
     * reaches a terminal phase.
     */
    private final Map<UUID, EventSnapshot> events = new LinkedHashMap<>();

    public EventManager(
        int maxConcurrentEvents,
        ServiceRegistry services,
        EventSyncPublisher publisher,
        EventStateRepository repository
    ) {
        if (maxConcurrentEvents < 1) {
            throw new IllegalArgumentException(
                "maxConcurrentEvents must be positive"
            );
        }
        this.maxConcurrentEvents = maxConcurrentEvents;
        this.services = services;
        this.publisher = publisher;
        this.repository = repository;
    }

    public synchronized void registerDefinition(EventDefinition definition) {
        if (!VALID_TYPE_ID.matcher(definition.id()).matches()) {
            throw new IllegalArgumentException(
                "Invalid event type id: " + definition.id()
            );
        }
        // putIfAbsent registers the definition and detects an existing id in one step, leaving the
        // first definition in place.
        if (definitions.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalArgumentException(
                "Duplicate event type id: " + definition.id()
            );
        }
    }

    public synchronized UUID schedule(EventRequest request, long gameTick) {
        if (!definitions.containsKey(request.typeId())) {
            throw new IllegalArgumentException(
                "Unknown event type: " + request.typeId()
            );
        }
        // Counts only live instances, since completed and cancelled ones are removed from the map.
        if (events.size() >= maxConcurrentEvents) {
            throw new IllegalStateException(
                "Concurrent event limit reached: " + maxConcurrentEvents
            );
        }

        UUID instanceId = UUID.randomUUID();
        // The created and phase-start ticks are both gameTick, and the scheduled phase ends after
        // the delay: tick 100 with a delay of 20 ends at 120.
        EventSnapshot event = new EventSnapshot(
            instanceId,
            request.typeId(),
            EventPhase.SCHEDULED,
            request.area(),
            request.intensity(),
            request.timings(),
            gameTick,
            gameTick,
            saturatingAdd(gameTick, request.timings().delayTicks())
        );
        events.put(instanceId, event);
        publisher.publish(event);
        persist();
        return instanceId;
    }

    public synchronized void tick(long gameTick) {
        boolean changed = false;
        // Iterates over a copy of the ids because terminal instances are removed from the map
        // inside the loop.
        for (UUID instanceId : new ArrayList<>(events.keySet())) {
            EventSnapshot event = events.get(instanceId);
            // Loops so that one call can pass through several phases when ticks went by between
            // scheduler runs. With delay 20, no warning, active 50 and no recovery, an event
            // scheduled at 100 and ticked at 200 becomes ACTIVE at 120 and then COMPLETED at 170.
            while (event != null
                && !event.phase().isTerminal()
                && gameTick >= event.phaseEndsAtTick()) {
                // The next phase starts at the old end tick rather than the current tick, so late
                // scheduler runs do not stretch later phases.
                long transitionTick = event.phaseEndsAtTick();
                EventSnapshot next = advance(event, transitionTick);
                definitions.get(event.typeId())
                    .onPhaseChanged(
                        new EventExecutionContext(services, gameTick),
                        event,
                        next
                    );
                publisher.publish(next);
                changed = true;

                // A terminal instance is dropped and gets no onTick call; setting event to null
                // ends the while loop.
                if (next.phase().isTerminal()) {
                    events.remove(instanceId);
                    event = null;
                    continue;
                } else {
                    events.put(instanceId, next);
                    event = next;
                }
            }

            // onTick runs once per call for each instance still live after catching up.
            if (event != null) {
                definitions.get(event.typeId())
                    .onTick(new EventExecutionContext(services, gameTick), event);
            }
        }
        // Saves only when a phase changed, so onTick alone never triggers a save.
        if (changed) {
            persist();
        }
    }

    public synchronized Optional<EventSnapshot> stop(
        UUID instanceId,
        StopMode mode,
        long gameTick
    ) {
        // Removing first makes stopping an unknown or already finished id a no-op that returns
        // empty.
        EventSnapshot event = events.remove(instanceId);
        if (event == null) {
            return Optional.empty();
        }

        // The cancelled snapshot starts and ends at the stop tick. It is passed to onStopped and
        // published, but not kept.
        EventSnapshot cancelled = withPhase(
            event,
            EventPhase.CANCELLED,
            gameTick,
            gameTick
        );
        definitions.get(event.typeId())
            .onStopped(new EventExecutionContext(services, gameTick), cancelled, mode);
        publisher.publish(cancelled);
        persist();
        return Optional.of(cancelled);
    }

    public synchronized List<EventSnapshot> snapshots() {
        return List.copyOf(events.values());
    }

    /**
     * Requires an empty manager; an unknown type id or a repeated live instance id throws.
     */
    public synchronized void restore(Collection<EventSnapshot> snapshots) {
        if (!events.isEmpty()) {
            throw new IllegalStateException(
                "Cannot restore events into a non-empty manager"
            );
        }
        for (EventSnapshot snapshot : snapshots) {
            if (!definitions.containsKey(snapshot.typeId())) {
                throw new IllegalStateException(
                    "Cannot restore unknown event type: " + snapshot.typeId()
                );
            }
            // putIfAbsent stores the snapshot and detects a repeated instance id in one step.
            // Terminal snapshots are never stored.
            if (!snapshot.phase().isTerminal()
                && events.putIfAbsent(snapshot.instanceId(), snapshot) != null) {
                throw new IllegalStateException(
                    "Duplicate persisted event instance: " + snapshot.instanceId()
                );
            }
        }
    }

    /**
     * Clears the live set before loading so that restore's empty-manager check passes. The loaded
     * snapshots are neither republished nor saved here.
     */
    public synchronized void attachRepository(EventStateRepository repository) {
        events.clear();
        this.repository = repository;
        restore(repository.load());
    }

    /**
     * Falls back to in-memory storage so that later calls still have a repository to save to after
     * the server stops.
     */
    public synchronized void detachRepository() {
        events.clear();
        repository = new InMemoryEventStateRepository();
    }

    /**
     * Picks the next phase, skipping WARNING or RECOVERY when its duration is zero, and sets its
     * end to the start plus that duration; COMPLETED gets a duration of zero.
     */
    private EventSnapshot advance(EventSnapshot event, long gameTick) {
        EventPhase phase = switch (event.phase()) {
            case SCHEDULED -> event.timings().warningTicks() > 0L
                ? EventPhase.WARNING
                : EventPhase.ACTIVE;
            case WARNING -> EventPhase.ACTIVE;
            case ACTIVE -> event.timings().recoveryTicks() > 0L
                ? EventPhase.RECOVERY
                : EventPhase.COMPLETED;
            case RECOVERY -> EventPhase.COMPLETED;
            case COMPLETED, CANCELLED ->
                throw new IllegalStateException("Terminal event cannot advance");
        };

        long duration = switch (phase) {
            case SCHEDULED -> throw new IllegalStateException(
                "Cannot advance back to scheduled phase"
            );
            case WARNING -> event.timings().warningTicks();
            case ACTIVE -> event.timings().activeTicks();
            case RECOVERY -> event.timings().recoveryTicks();
            case COMPLETED, CANCELLED -> 0L;
        };

        return withPhase(
            event,
            phase,
            gameTick,
            saturatingAdd(gameTick, duration)
        );
    }

    /**
     * Copies every field except the phase and its start and end ticks, keeping the instance id,
     * the type and the creation tick.
     */
    private static EventSnapshot withPhase(
        EventSnapshot event,
        EventPhase phase,
        long startedAt,
        long endsAt
    ) {
        return new EventSnapshot(
            event.instanceId(),
            event.typeId(),
            phase,
            event.area(),
            event.intensity(),
            event.timings(),
            event.createdAtTick(),
            startedAt,
            endsAt
        );
    }

    /**
     * Clamps overflow to Long.MAX_VALUE, so a phase with a huge duration ends at Long.MAX_VALUE
     * instead of wrapping to a negative tick and ending on the next run.
     */
    private static long saturatingAdd(long value, long increment) {
        try {
            return Math.addExact(value, increment);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Writes the whole live set each time, not just the instance that changed.
     */
    private void persist() {
        repository.save(events.values());
    }
}
