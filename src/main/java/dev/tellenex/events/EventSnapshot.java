/*
 * Records one event's identity, type, phase, area, intensity, timings and tick stamps; the compact
 * constructor rejects null object components, while the three tick stamps are primitives and are
 * stored without checks.
 */
package dev.tellenex.events;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable, persisted description of one event instance.
 */
public record EventSnapshot(
        UUID instanceId,
        String typeId,
        EventPhase phase,
        EventArea area,
        EventIntensity intensity,
        EventTimings timings,
        long createdAtTick,
        long phaseStartedAtTick,
        long phaseEndsAtTick
) {
    public EventSnapshot {
        Objects.requireNonNull(instanceId, "instanceId");
        Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(area, "area");
        Objects.requireNonNull(intensity, "intensity");
        Objects.requireNonNull(timings, "timings");
    }
}
