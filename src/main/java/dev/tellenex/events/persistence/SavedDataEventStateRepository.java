/*
 * Adapts the server's saved data to the event repository interface. open fetches the data from the
 * server's storage, creating an empty one on first use, and load and save then read and replace
 * its event list.
 */
package dev.tellenex.events.persistence;

import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.EventStateRepository;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Bridges the event engine to the active server's persisted {@link TellenexSavedData}.
 */
public final class SavedDataEventStateRepository implements EventStateRepository {
    private final TellenexSavedData data;

    private SavedDataEventStateRepository(TellenexSavedData data) {
        this.data = data;
    }

    public static SavedDataEventStateRepository open(MinecraftServer server) {
        return new SavedDataEventStateRepository(server.getDataStorage().computeIfAbsent(TellenexSavedData.TYPE));
    }

    @Override
    public List<EventSnapshot> load() {
        return data.events();
    }

    @Override
    public void save(Collection<EventSnapshot> events) {
        // replaceEvents marks the data dirty only when the list actually changes, so saving an
        // unchanged list causes no extra write.
        data.replaceEvents(events);
    }
}
