/*
 * Holds the tick length of each phase; construction rejects any negative duration and an active
 * duration of zero.
 */
package dev.tellenex.events;

/**
 * Tick durations for each event phase.
 */
public record EventTimings(long delayTicks, long warningTicks, long activeTicks, long recoveryTicks) {
    public EventTimings {
        if (delayTicks < 0 || warningTicks < 0 || activeTicks < 1 || recoveryTicks < 0) {
            throw new IllegalArgumentException("Event timings cannot be negative and activeTicks must be positive");
        }
    }
}
