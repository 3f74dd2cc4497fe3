package dev.tellenex.events;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class EventCommandsTest {
    private static final Pattern ID = Pattern.compile("\\(id ([0-9a-f-]{36})\\)");

    @Test
    void aStartedEventGoesThroughItsPhasesOnServerAndClientAndStopsOnce() {
        String id = start("/tellenex events start test_event 0.5 15");
        assertPrinted(TellenexFixture.enter("/tellenex events list"), id + ": test_event, scheduled, intensity 0.50");

        TellenexFixture.enter(":wait 20");
        assertPrinted(TellenexFixture.enter("/tellenex events list"), id + ": test_event, warning");
        assertEquals(Optional.of(EventPhase.WARNING), clientPhase(id));
        TellenexFixture.enter(":wait 60");
        assertPrinted(TellenexFixture.enter("/tellenex events list"), id + ": test_event, active");
        assertEquals(Optional.of(EventPhase.ACTIVE), clientPhase(id));

        assertPrinted(TellenexFixture.enter("/tellenex events stop " + id + " rollback"),
                "Stopped test_event (" + id + "), mode rollback.");
        assertPrinted(TellenexFixture.enter("/tellenex events stop " + id + " keep"), "No running event " + id + ".");
        TellenexFixture.enter(":wait 1");
        assertEquals(Optional.of(EventPhase.CANCELLED), clientPhase(id));
    }

    @Test
    void noEventStartsBeyondTheConcurrentLimit() {
        int limit = Tellenex.runtime().context().services().require(TellenexConfig.class).events().maxConcurrentEvents();
        List<String> started = new ArrayList<>();
        while (manager().snapshots().size() < limit) {
            started.add(start("/tellenex events start test_event 0.5 15"));
        }

        assertPrinted(TellenexFixture.enter("/tellenex events start test_event 0.5 15"),
                "Failed: Concurrent event limit reached: " + limit);
        assertEquals(limit, manager().snapshots().size());
        started.forEach(id -> TellenexFixture.enter("/tellenex events stop " + id + " keep"));
    }

    @Test
    void aRunningEventIsRestoredAfterARestartAndSentToTheClientOnJoin() {
        String id = start("/tellenex events start test_event 0.5 600");
        TellenexFixture.enter(":wait 20");
        EventSnapshot before = snapshot(id);

        TellenexFixture.restart();

        assertEquals(before, snapshot(id));
        assertTrue(TellenexClient.eventState().snapshots().contains(before));
        TellenexFixture.enter("/tellenex events stop " + id + " keep");
    }

    private static String start(String command) {
        List<String> printed = TellenexFixture.enter(command);
        Matcher matcher = printed.stream().map(ID::matcher).filter(Matcher::find).findFirst()
                .orElseThrow(() -> new AssertionError("no event started: " + printed));
        return matcher.group(1);
    }

    private static EventManager manager() {
        return Tellenex.runtime().context().services().require(EventManager.class);
    }

    private static EventSnapshot snapshot(String id) {
        return manager().snapshots().stream().filter(event -> event.instanceId().equals(UUID.fromString(id))).findFirst()
                .orElseThrow(() -> new AssertionError("event not running: " + id));
    }

    private static Optional<EventPhase> clientPhase(String id) {
        return TellenexClient.eventState().snapshots().stream()
                .filter(event -> event.instanceId().equals(UUID.fromString(id))).map(EventSnapshot::phase).findFirst();
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)), () -> "expected '" + expected + "' in " + printed);
    }
}
