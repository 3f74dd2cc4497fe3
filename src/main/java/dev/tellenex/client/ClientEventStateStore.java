package dev.tellenex.client;

import dev.tellenex.events.EventSnapshot;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Client copy of the events the server last sent, keyed by instance id. */
public final class ClientEventStateStore {
    /**
     * Insertion order is kept, so snapshots() lists events in the order they first arrived. An
     * update for a known id replaces the entry in place.
     */
    private final Map<UUID, EventSnapshot> events = new LinkedHashMap<>();

    public void apply(EventSnapshot snapshot) {
        events.put(snapshot.instanceId(), snapshot);
    }

    public void clear() {
        events.clear();
    }

    /**
     * Returns a copy, so callers may keep or stream it while later payloads change the store.
     */
    public Collection<EventSnapshot> snapshots() {
        return List.copyOf(events.values());
    }
}
