/*
 * Wraps an event strength that must be finite and lie between 0.0 and 1.0 inclusive.
 */
package dev.tellenex.events;

public record EventIntensity(double value) {
    public EventIntensity {
        if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException(
                "Event intensity must be between 0.0 and 1.0"
            );
        }
    }
}
