package dev.tellenex.events;

/**
 * Determines whether stopping an event keeps its changes or rolls them back.
 */
public enum StopMode {
    KEEP_CHANGES,
    ROLLBACK
}
