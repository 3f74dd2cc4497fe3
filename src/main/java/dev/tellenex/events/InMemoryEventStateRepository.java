/*
 * Keeps the last saved snapshot list in a field, so event state lasts only as long as this object.
 */
package dev.tellenex.events;

import java.util.Collection;
import java.util.List;

/**
 * Repository implementation that keeps event state in memory only.
 */
public final class InMemoryEventStateRepository implements EventStateRepository {
    private List<EventSnapshot> events = List.of();

    @Override
    public synchronized List<EventSnapshot> load() {
        return events;
    }

    @Override
    public synchronized void save(Collection<EventSnapshot> events) {
        // Stores an unmodifiable copy, so load can return it directly and later changes to the
        // caller's collection never show through.
        this.events = List.copyOf(events);
    }
}
