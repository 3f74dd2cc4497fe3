/*
 * Lists the event lifecycle phases in order; COMPLETED and CANCELLED end an instance.
 */
package dev.tellenex.events;

public enum EventPhase {
    SCHEDULED,
    WARNING,
    ACTIVE,
    RECOVERY,
    COMPLETED,
    CANCELLED;

    public boolean isTerminal() {
        return this == COMPLETED || this == CANCELLED;
    }
}
