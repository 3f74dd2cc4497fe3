package dev.tellenex.events;

import java.util.Collection;
import java.util.List;

/**
 * Persistence boundary for event state. Implementations own their own thread-safety.
 */
public interface EventStateRepository {
    List<EventSnapshot> load();

    /**
     * Both implementations replace the whole stored list with this collection.
     */
    void save(Collection<EventSnapshot> events);
}
