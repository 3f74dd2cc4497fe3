package dev.tellenex.client;

import dev.tellenex.network.ClimateStatePayload;

import java.util.Optional;

/** Holds the last climate state the server sent to this client. */
public final class ClientClimateStateStore {
    private ClimateStatePayload current;

    /**
     * Each payload is complete, so it replaces the previous one outright.
     */
    public void apply(ClimateStatePayload payload) {
        current = payload;
    }

    public void clear() {
        current = null;
    }

    /**
     * Empty until the first payload arrives and again after clear.
     */
    public Optional<ClimateStatePayload> current() {
        return Optional.ofNullable(current);
    }
}
