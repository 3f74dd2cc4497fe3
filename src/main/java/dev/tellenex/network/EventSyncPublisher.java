package dev.tellenex.network;

import dev.tellenex.events.EventSnapshot;

/** Sends immutable event snapshots without exposing networking classes to simulation code. */
@FunctionalInterface
public interface EventSyncPublisher {
	/** Publishes one changed event. */
	void publish(EventSnapshot event);

	/** Creates a publisher that intentionally sends nothing. */
	static EventSyncPublisher noop() {
		// Discards every event, so simulation code can run without networking.
		return event -> { };
	}
}
