/*
 * Tests story arcs. One test drives the running StoryArcService through moderator commands and
 * finishes any active arc in finally. The others build a StoryArcService over a fresh
 * StoryArcSavedData, which leaves the runtime's stored arc untouched. Those cover the phase order,
 * how stored hazard strength is scaled by phase and by the pause, manifestation timing, rejected
 * changes and the codec defaults.
 */
package dev.tellenex.story;

import static dev.tellenex.testing.TellenexFixture.assertPrintedLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.tellenex.Tellenex;
import dev.tellenex.story.persistence.StoryArcSavedData;
import dev.tellenex.testing.TellenexFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class StoryArcTest {
    @Test
    void aModeratorStartsAnArcMovesItThroughItsPhasesAndFinishesIt() {
        // Ensures the fixture host is up before the runtime's services are read.
        TellenexFixture.host();
        StoryArcService arcs = Tellenex.runtime().context().services().require(StoryArcService.class);
        try {
            // A new arc starts in the signs phase with hazard 1.00, not paused and not manifested.
            assertPrintedLine(TellenexFixture.enter("/tellenex story arc start heat 30"),
                    "Arc heat, phase signs, 30.00 °C, hazard 1.00, paused: false, manifested: false");
            // Only one arc may be active at a time.
            assertPrintedLine(TellenexFixture.enter("/tellenex story arc start cold"), "Failed: Another story arc is already active");
            assertPrintedLine(TellenexFixture.enter("/tellenex story arc advance"),
                    "Arc heat, phase escalation, 30.00 °C, hazard 1.00, paused: false, manifested: false");
            TellenexFixture.enter("/tellenex story arc phase crisis", "/tellenex story arc temperature 41.5",
                    "/tellenex story arc hazard 0.6");
            // In crisis the stored hazard 0.6 applies unscaled. The arc's 41.5 °C replaces the
            // 20.0 passed in as the base temperature.
            assertEquals(0.6, arcs.climateHazardStrength(), 1e-9);
            assertEquals(41.5, arcs.environmentTemperature(20.0));

            assertPrintedLine(TellenexFixture.enter("/tellenex story arc pause"),
                    "Arc heat, phase crisis, 41.50 °C, hazard 0.60, paused: true, manifested: false");
            // Pausing reports zero hazard while the stored value stays 0.60.
            assertEquals(0.0, arcs.climateHazardStrength());
            assertPrintedLine(TellenexFixture.enter("/tellenex story arc manifest"),
                    "Arc heat, phase crisis, 41.50 °C, hazard 0.60, paused: true, manifested: true");
            assertPrintedLine(TellenexFixture.enter("/tellenex story arc phase nope"), "Failed: Unknown story phase: nope");

            assertPrintedLine(TellenexFixture.enter("/tellenex story arc finish"), "Arc heat finished in phase crisis.");
            assertEquals(Optional.empty(), arcs.state());
            assertPrintedLine(TellenexFixture.enter("/tellenex story arc finish"), "Failed: No story arc is active");
        } finally {
            // Ends an arc left active by a failed assertion, so other tests start without one.
            arcs.state().ifPresent(active -> arcs.finish());
        }
    }

    @Test
    void phasesRunFromSignsToResolutionAndStayThere() {
        StoryArcService arcs = new StoryArcService(new StoryArcSavedData());
        arcs.start(StoryArcModel.COLD_ARC, 100L, -10.0);
        List<String> seen = new ArrayList<>();
        for (int step = 0; step < 4; step++) {
            // Four advances from signs give escalation, crisis and resolution, then stay at
            // resolution.
            seen.add(arcs.advancePhase(200L + step).phaseId());
        }

        assertEquals(List.of("escalation", "crisis", "resolution", "resolution"), seen);
        // An unknown phase id is returned unchanged.
        assertEquals("nope", StoryArcModel.nextPhase("nope"));
        // With the default strength 1.0, resolution scales the hazard to 0.25.
        assertEquals(0.25, arcs.climateHazardStrength());
    }

    @Test
    void onlyActiveClimateArcsPastTheirSignsCarryHazard() {
        StoryArcService arcs = new StoryArcService(new StoryArcSavedData());
        arcs.start(StoryArcModel.HEAT_ARC, 0L, 35.0);
        // No hazard applies during signs.
        assertFalse(arcs.climateHazardsActive());
        arcs.setHazardStrength(0.8, 1L);
        arcs.setPhase(StoryArcModel.ESCALATION_PHASE, 2L);
        // Escalation scales the stored strength: 0.8 × 0.45 = 0.36.
        assertEquals(0.8 * 0.45, arcs.climateHazardStrength(), 1e-9);
        arcs.finish();

        arcs.start(StoryArcModel.METEOR_ARC, 0L, 20.0);
        arcs.setPhase(StoryArcModel.CRISIS_PHASE, 1L);
        // A meteor arc carries no climate hazard, and the base temperature 5.0 passes through
        // instead of the arc's 20.0.
        assertFalse(arcs.climateHazardsActive());
        assertEquals(20.0, arcs.environmentTemperature(5.0));
    }

    @Test
    void anArcManifestsSevenAndAHalfDaysAfterItsStartUnlessPulledEarlier() {
        StoryArcService arcs = new StoryArcService(new StoryArcSavedData());
        arcs.start(StoryArcModel.METEOR_ARC, 1_000L, 20.0);
        // Started at tick 1000, the arc manifests at 181000: 180000 ticks, which is 7.5 days of
        // 24000 ticks.
        assertFalse(arcs.isManifested(180_999L));
        assertTrue(arcs.isManifested(181_000L));
        assertTrue(arcs.automaticManifestationsAllowed(181_000L));

        // A manual manifest moves the first manifestation to tick 5000. A later manifest at 9000
        // returns the same state unchanged.
        StoryArcState pulled = arcs.manifest(5_000L);
        assertEquals(5_000L, pulled.firstManifestationTick());
        assertEquals(pulled, arcs.manifest(9_000L));
    }

    @Test
    void refusedChangesLeaveTheStoredArcUnchanged() {
        StoryArcService arcs = new StoryArcService(new StoryArcSavedData());
        // Advancing with no arc throws IllegalStateException. Bad arguments throw
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> arcs.advancePhase(0L));
        assertThrows(IllegalArgumentException.class, () -> arcs.start("spring", 0L, 20.0));
        assertThrows(IllegalArgumentException.class, () -> arcs.start(StoryArcModel.HEAT_ARC, 0L, 50.5));
        assertEquals(Optional.empty(), arcs.state());

        StoryArcState started = arcs.start(StoryArcModel.HEAT_ARC, 500L, 50.0);
        // A change dated before the arc's start tick (499 < 500) is refused.
        assertThrows(IllegalArgumentException.class, () -> arcs.setPhase(StoryArcModel.CRISIS_PHASE, 499L));
        assertThrows(IllegalArgumentException.class, () -> arcs.setHazardStrength(Double.NaN, 600L));
        assertThrows(IllegalArgumentException.class, () -> arcs.setTemperature(-40.1, 600L));
        // Each refused change leaves the stored state equal to the one returned by start.
        assertEquals(Optional.of(started), arcs.state());
    }

    @Test
    void anArcSavedWithoutAManifestationTickLoadsAsManifestedAtItsStart() {
        StoryArcState loaded = StoryArcState.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("""
                {"arc_id": "cold", "phase_id": "crisis", "temperature_celsius": -20.0,
                 "started_at_tick": 5000, "updated_at_tick": 6000}""")).getOrThrow();

        // With no manifestation tick saved, it defaults to started_at_tick. The hazard defaults to
        // 1.0 and paused to false.
        assertEquals(5_000L, loaded.firstManifestationTick());
        assertEquals(1.0, loaded.hazardStrength());
        assertFalse(loaded.paused());
        // The constructor refuses these ticks, where one of them (99) is earlier than the others
        // (100).
        assertThrows(IllegalArgumentException.class,
                () -> new StoryArcState("cold", "signs", 0.0, 1.0, false, 100L, 99L, 100L));
    }

}
