/*
 * Single-method hook for broadcasting an event message; the module registers a server
 * implementation under it.
 */
package dev.tellenex.events;

@FunctionalInterface
public interface EventAnnouncementService {
    void announce(String message);
}
