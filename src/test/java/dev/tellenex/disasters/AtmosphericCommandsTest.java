/*
 * Checks the command-level rules for starting atmospheric events. A storm requested at 0.8 under
 * meteor escalation is listed at intensity 0.52 and counted in the safety report. A player with no
 * permissions cannot start one. Starting is refused, with a message for each case, when there is
 * no arc, the phase is too early, the arc is the wrong one, the arc is paused, the event is
 * already active, or it clashes with an active weather event. After each test, cleanUp rolls back
 * events and ends the arc.
 */
package dev.tellenex.disasters;

import static dev.tellenex.disasters.DisasterSteps.arc;
import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static dev.tellenex.disasters.DisasterSteps.enter;
import static dev.tellenex.testing.TellenexFixture.startEvent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.testing.TellenexFixture;

import java.util.UUID;

import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AtmosphericCommandsTest {
    @AfterEach
    void cleanUp() {
        DisasterSteps.cleanUp();
    }

    @Test
    void aStormStartsScaledByTheArcPhaseAndCountsInTheSafetyReport() {
        arc("meteor", "escalation");
        UUID id = startEvent("/tellenex events start storm 0.8 15");

        // The listed intensity of 0.52 differs from the 0.8 requested, which shows that the arc
        // phase scaled it.
        assertPrinted(enter("/tellenex events list"), id + ": storm, scheduled, intensity 0.52");
        assertPrinted(enter("/tellenex events safety"), "Atmospheric events: 1, weather requests: 0");
    }

    @Test
    void playersWithoutModeratorRightsCannotStartAStorm() {
        arc("meteor", "crisis");
        PermissionSet permissions = TellenexFixture.player().permissions();
        // Permissions are stripped only around the command and restored in finally, so later tests
        // keep moderator rights.
        TellenexFixture.player().setPermissions(PermissionSet.NONE);
        try {
            enter("/tellenex events start storm 0.8 15");
        } finally {
            TellenexFixture.player().setPermissions(permissions);
        }
        // No event snapshot exists, so the refused command started nothing.
        assertTrue(DisasterSteps.manager().snapshots().isEmpty());
    }

    @Test
    void atmosphericEventsNeedTheirArcPastItsSignsUnpausedAndNoClash() {
        // Each refusal is checked in turn by changing one condition at a time.
        assertPrinted(enter("/tellenex events start storm"), "Tellenex: A story arc must be active before starting storm");
        arc("epidemic", "signs");
        assertPrinted(enter("/tellenex events start blood_rain"), "Tellenex: blood_rain is only available from story escalation onward");
        enter("/tellenex story arc phase crisis");
        assertPrinted(enter("/tellenex events start magnetic_storm"), "Tellenex: magnetic_storm requires the meteor story arc");
        enter("/tellenex story arc pause");
        assertPrinted(enter("/tellenex events start storm"), "Tellenex: The active story arc is paused");
        // Entering pause a second time lifts it, which the blood_rain start below relies on.
        enter("/tellenex story arc pause");

        startEvent("/tellenex events start blood_rain");
        assertPrinted(enter("/tellenex events start blood_rain"), "Tellenex: blood_rain is already active");
        // With blood_rain running, a storm is refused as a weather clash rather than as a
        // duplicate.
        assertPrinted(enter("/tellenex events start storm"), "Tellenex: storm conflicts with active weather event blood_rain");
    }
}
