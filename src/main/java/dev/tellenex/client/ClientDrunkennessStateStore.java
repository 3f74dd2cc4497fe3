package dev.tellenex.client;

import dev.tellenex.network.DrunkennessStatePayload;

import java.util.Optional;

/** Holds the last drunkenness state the server sent to this client. */
public final class ClientDrunkennessStateStore {
    private DrunkennessStatePayload current;

    /**
     * Each payload is complete, so it replaces the previous one outright.
     */
    public void apply(DrunkennessStatePayload payload) {
        current = payload;
    }

    public void clear() {
        current = null;
    }

    /**
     * Empty until the first payload arrives and again after clear.
     */
    public Optional<DrunkennessStatePayload> current() {
        return Optional.ofNullable(current);
    }
}
