/*
 * Tests the /tellenex events commands and their sync to the client in the running test server. The
 * first test follows one event from scheduled through warning to active on both server and client,
 * then stops it once. The second fills the server to its concurrent event limit and checks that
 * one more is refused. The third checks that a running event survives a server restart unchanged
 * and reaches the client on join. The helpers read state from the server's EventManager and from
 * the client's event state.
 */
package dev.tellenex.events;

import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static dev.tellenex.testing.TellenexFixture.startEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.client.TellenexClient;
import dev.tellenex.core.TellenexConfig;
import dev.tellenex.testing.TellenexFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EventCommandsTest {
    @Test
    void aStartedEventGoesThroughItsPhasesOnServerAndClientAndStopsOnce() {
        UUID id = startEvent("/tellenex events start test_event 0.5 15");
        // A new event starts scheduled, with intensity shown to two decimals.
        assertPrinted(TellenexFixture.enter("/tellenex events list"), id + ": test_event, scheduled, intensity 0.50");

        // Warning begins 20 ticks after scheduling and active 60 ticks after that; the client must
        // show each phase too.
        TellenexFixture.enter(":wait 20");
        assertPrinted(TellenexFixture.enter("/tellenex events list"), id + ": test_event, warning");
        assertEquals(Optional.of(EventPhase.WARNING), clientPhase(id));
        TellenexFixture.enter(":wait 60");
        assertPrinted(TellenexFixture.enter("/tellenex events list"), id + ": test_event, active");
        assertEquals(Optional.of(EventPhase.ACTIVE), clientPhase(id));

        assertPrinted(TellenexFixture.enter("/tellenex events stop " + id + " rollback"),
                "Stopped test_event (" + id + "), mode rollback.");
        // The first stop removes the event, so a second stop of the same id finds nothing running.
        assertPrinted(TellenexFixture.enter("/tellenex events stop " + id + " keep"), "No running event " + id + ".");
        // The client hears of the cancel one tick later.
        TellenexFixture.enter(":wait 1");
        assertEquals(Optional.of(EventPhase.CANCELLED), clientPhase(id));
    }

    @Test
    void noEventStartsBeyondTheConcurrentLimit() {
        // The host is started before the config and manager are read.
        TellenexFixture.host();
        int limit = Tellenex.runtime().context().services().require(TellenexConfig.class).events().maxConcurrentEvents();
        List<UUID> started = new ArrayList<>();
        // Events already running count toward the limit, so the loop starts only as many as are
        // still free.
        while (manager().snapshots().size() < limit) {
            started.add(startEvent("/tellenex events start test_event 0.5 15"));
        }

        // The refused start reports the limit by number.
        assertPrinted(TellenexFixture.enter("/tellenex events start test_event 0.5 15"),
                "Failed: Concurrent event limit reached: " + limit);
        // The refused start must leave the running count unchanged.
        assertEquals(limit, manager().snapshots().size());
        started.forEach(id -> TellenexFixture.enter("/tellenex events stop " + id + " keep"));
    }

    @Test
    void aRunningEventIsRestoredAfterARestartAndSentToTheClientOnJoin() {
        // The long last argument keeps the event running across the restart.
        UUID id = startEvent("/tellenex events start test_event 0.5 600");
        TellenexFixture.enter(":wait 20");
        EventSnapshot before = snapshot(id);

        TellenexFixture.restart();

        // The restored snapshot equals the one taken before, with every field unchanged.
        assertEquals(before, snapshot(id));
        // The client's copy comes from the join sync after the restart.
        assertTrue(TellenexClient.eventState().snapshots().contains(before));
        TellenexFixture.enter("/tellenex events stop " + id + " keep");
    }

    private static EventManager manager() {
        return Tellenex.runtime().context().services().require(EventManager.class);
    }

    private static EventSnapshot snapshot(UUID id) {
        // Fails the test with the id when the event is not running.
        return manager().snapshots().stream().filter(event -> event.instanceId().equals(id)).findFirst()
                .orElseThrow(() -> new AssertionError("event not running: " + id));
    }

    private static Optional<EventPhase> clientPhase(UUID id) {
        // Empty while the client has no snapshot for the id.
        return TellenexClient.eventState().snapshots().stream()
                .filter(event -> event.instanceId().equals(id)).map(EventSnapshot::phase).findFirst();
    }

}
