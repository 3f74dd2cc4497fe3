package dev.tellenex.client;

import dev.tellenex.network.RadiationStatePayload;

import java.util.Optional;

/** Holds the last radiation severity the server sent to this client. */
public final class ClientRadiationStateStore {
    private RadiationStatePayload current;

    /**
     * Each payload is complete, so it replaces the previous one outright.
     */
    public void apply(RadiationStatePayload payload) {
        current = payload;
    }

    public void clear() {
        current = null;
    }

    /**
     * Empty until the first payload arrives and again after clear.
     */
    public Optional<RadiationStatePayload> current() {
        return Optional.ofNullable(current);
    }
}
