package dev.tellenex.client;

import dev.tellenex.network.RestraintStatePayload;

import java.util.HashMap;
import java.util.Map;

/** Restraint render state per entity id, as the server last sent it. */
public final class ClientRestraintStateStore {
    private Map<Integer, RestraintStatePayload.Entry> entries = Map.of();

    /**
     * Each payload lists every restrained entity the client should know, so it replaces the whole
     * map. An entity missing from it has no restraint.
     */
    public void apply(RestraintStatePayload payload) {
        Map<Integer, RestraintStatePayload.Entry> replacement = new HashMap<>();
        for (RestraintStatePayload.Entry entry : payload.entries()) {
            replacement.put(entry.entityId(), entry);
        }
        entries = replacement;
    }

    public void clear() {
        entries = Map.of();
    }

    public boolean handcuffed(int entityId) {
        RestraintStatePayload.Entry entry = entries.get(entityId);
        return entry != null && entry.hasHandcuffs();
    }

    /**
     * Returns null for an entity without an entry.
     */
    public RestraintStatePayload.Entry get(int entityId) {
        return entries.get(entityId);
    }
}
