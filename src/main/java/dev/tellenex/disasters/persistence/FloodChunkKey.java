/*
 * Identifies flood data by event, dimension, chunk x and z and base Y; event and dimension must be
 * non-null.
 */
package dev.tellenex.disasters.persistence;

import java.util.Objects;
import java.util.UUID;

public record FloodChunkKey(UUID eventId, String dimensionId, int chunkX, int chunkZ, int baseY) {
    public FloodChunkKey {
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(dimensionId, "dimensionId");
    }
}
