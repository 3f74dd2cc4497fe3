package dev.tellenex.events;

/**
 * Minimal event definition used for testing.
 */
public final class TestEventDefinition implements EventDefinition {
    public static final String ID = "test_event";

    @Override
    public String id() {
        return ID;
    }
}
