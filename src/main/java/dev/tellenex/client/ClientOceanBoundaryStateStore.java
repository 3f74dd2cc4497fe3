package dev.tellenex.client;

import dev.tellenex.network.OceanBoundaryStatePayload;

import java.util.Optional;

/** Holds the last ocean-boundary state the server sent to this client. */
public final class ClientOceanBoundaryStateStore {
    private OceanBoundaryStatePayload current;

    /**
     * Each payload is complete, so it replaces the previous one outright.
     */
    public void apply(OceanBoundaryStatePayload payload) {
        current = payload;
    }

    public void clear() {
        current = null;
    }

    /**
     * Empty until the first payload arrives and again after clear.
     */
    public Optional<OceanBoundaryStatePayload> current() {
        return Optional.ofNullable(current);
    }
}
