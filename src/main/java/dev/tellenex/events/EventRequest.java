/*
 * Carries the caller's inputs for EventManager.schedule and rejects null fields at construction;
 * schedule checks the type id against registered definitions.
 */
package dev.tellenex.events;

import java.util.Objects;

public record EventRequest(
    String typeId,
    EventArea area,
    EventIntensity intensity,
    EventTimings timings
) {
    public EventRequest {
        Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(intensity, "intensity");
        Objects.requireNonNull(timings, "timings");
    }
}
