/*
 * Drives the update commands through the console of the shared fixture: it starts a check, waits
 * for the update service to leave the checking state, then reads the status line and clears the
 * pending update. The check is expected to end in ERROR.
 */
package dev.tellenex.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.testing.TellenexFixture;

import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateCommandsTest {
    @Test
    void aCheckThatCannotReachTheReleaseServerEndsInAnErrorTheStatusShows() throws Exception {
        TellenexFixture.host();
        UpdateService service = Tellenex.runtime().context().services().require(UpdateService.class);

        UpdateService.Snapshot before = service.snapshot();
        assertEquals(List.of("Checking for updates..."), TellenexFixture.enter("/tellenex update check"));
        // Polls every 100 ms for at most 300 rounds, about 30 s. The snapshot is compared by
        // identity, so the loop waits until the service has published a new snapshot that is no
        // longer CHECKING.
        for (int wait = 0; wait < 300 && (service.snapshot() == before
                || service.snapshot().state() == UpdateService.State.CHECKING); wait++) {
            Thread.sleep(100);
        }
        String status = TellenexFixture.enter("/tellenex update status").getFirst();

        assertTrue(status.matches("Update state: ERROR, current: 1\\.0\\.0, available: , detail: .+"), status);
        assertEquals(List.of("Pending update cleared."), TellenexFixture.enter("/tellenex update clear-pending"));
    }
}
