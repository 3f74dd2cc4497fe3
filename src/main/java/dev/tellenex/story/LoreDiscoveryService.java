/*
 * Records which lore documents each player has found, in one saved-data instance held by the
 * overworld's storage. The service keeps only the server, so each call looks the data up again.
 */
package dev.tellenex.story;

import dev.tellenex.story.persistence.LoreDiscoverySavedData;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class LoreDiscoveryService {
    private final MinecraftServer server;

    public LoreDiscoveryService(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    public boolean discover(UUID playerId, String documentId) {
        return data().discover(playerId, documentId);
    }

    public Set<String> discoveredBy(UUID playerId) {
        return data().discoveredBy(playerId);
    }

    /**
     * computeIfAbsent creates the saved data on first use, and because it lives in the overworld,
     * all dimensions share one store.
     */
    private LoreDiscoverySavedData data() {
        return server.overworld().getDataStorage().computeIfAbsent(LoreDiscoverySavedData.TYPE);
    }
}
