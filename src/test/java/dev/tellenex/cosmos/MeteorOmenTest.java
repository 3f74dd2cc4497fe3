/*
 * Checks when the meteor story arc produces its escalation omens on the action bar. One test
 * drives the full game through typed fixture commands, and the other calls MeteorOmenModel.profile
 * directly on a few arc states. Omens are counted by exact text match against the ESCALATION set.
 * The live test always finishes the arc in a finally block, so later tests start with no arc.
 */
package dev.tellenex.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.story.StoryArcState;
import dev.tellenex.testing.TellenexFixture;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MeteorOmenTest {
    /**
     * A printed line counts only if it equals one of these texts exactly. If the wording changes,
     * the count becomes zero, which the pre-manifest check still accepts, so only the later
     * at-least-one check would fail.
     */
    private static final Set<String> ESCALATION = Set.of("[action bar] Fire falls far away.",
            "[action bar] The sky cracks with light.", "[action bar] Distant impacts shake the air.");

    @Test
    void theMeteorArcShowsOmensOnlyOnceItHasManifested() {
        TellenexFixture.enter("/tellenex story arc start meteor", "/tellenex story arc phase escalation");
        try {
            // Before the arc manifests, a 2401-tick wait in the escalation phase must print none
            // of the omens.
            assertEquals(0, omens(TellenexFixture.enter(":wait 2401")));
            TellenexFixture.enter("/tellenex story arc manifest");
            assertTrue(omens(TellenexFixture.enter(":wait 2401")) >= 1);
        } finally {
            TellenexFixture.enter("/tellenex story arc finish");
        }
    }

    @Test
    void onlyTheEarlyPhasesOfAnUnpausedMeteorArcHaveOmens() {
        // Only a meteor arc in the signs phase that is not paused yields a profile, and its phase
        // echoes the arc's phase id.
        assertEquals("signs", MeteorOmenModel.profile(arc("meteor", "signs", false)).orElseThrow().phase());
        assertTrue(MeteorOmenModel.profile(arc("meteor", "crisis", false)).isEmpty());
        assertTrue(MeteorOmenModel.profile(arc("meteor", "signs", true)).isEmpty());
        assertTrue(MeteorOmenModel.profile(arc("cold", "signs", false)).isEmpty());
        assertTrue(MeteorOmenModel.profile(Optional.empty()).isEmpty());
    }

    private static Optional<StoryArcState> arc(String arcId, String phaseId, boolean paused) {
        // The other constructor arguments are fixed, so only the arc id, phase and pause flag vary
        // between cases.
        return Optional.of(new StoryArcState(arcId, phaseId, 20.0, 1.0, paused, 0L, 0L));
    }

    private static long omens(List<String> printed) {
        return printed.stream().filter(ESCALATION::contains).count();
    }
}
