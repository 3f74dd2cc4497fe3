/*
 * Unit tests that drive AntiCheatModel directly, with no server. add records one hit of a type
 * with a weight, an alert score, a kick score and whether the hit can be enforced, and returns a
 * Decision. decay lowers the state over time, and violations counts hits by type. The tests trace
 * when alert and kick are each raised, how XRAY weight is kept apart from the score, and that
 * invalid input throws before anything is recorded.
 */
package dev.tellenex.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.tellenex.security.AntiCheatModel.Decision;
import dev.tellenex.security.AntiCheatModel.ViolationType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AntiCheatModelTest {
    @Test
    void alertsOnlyOnTheHitCrossingTheAlertScoreAndKicksOnlyEnforceableHitsAtTheKickScore() {
        AntiCheatModel model = new AntiCheatModel();

        // Trace: the score goes 4, 8, 12, 16, 17. Only the second hit crosses 8, so only it
        // alerts. The third and fourth hits reach 12 but are not enforceable, so they do not kick.
        // The fifth is enforceable and at 17 or more, so it kicks.
        List<Decision> decisions = List.of(
                model.add(ViolationType.SPEED, 4, 8, 12, true),
                model.add(ViolationType.SPEED, 4, 8, 12, true),
                model.add(ViolationType.SPEED, 4, 8, 12, false),
                model.add(ViolationType.SPEED, 4, 8, 12, false),
                model.add(ViolationType.SPEED, 1, 8, 12, true));

        assertEquals(List.of(false, true, false, false, false), decisions.stream().map(Decision::alert).toList());
        assertEquals(List.of(false, false, false, false, true), decisions.stream().map(Decision::kick).toList());
        assertEquals(17.0, model.score());
    }

    @Test
    void xrayHitsRaiseSuspicionApartFromTheScoreAndDecayAtATenth() {
        AntiCheatModel model = new AntiCheatModel();
        model.add(ViolationType.ATTACK_REACH, 3, 8, 30, true);

        Decision xray = model.add(ViolationType.XRAY, 50, 8, 30, true);
        // decay(2) takes 2 off the score (3 to 1) and a tenth of that, 0.2, off the suspicion (50
        // to 49.8).
        model.decay(2);

        // The xray hit alerts but does not kick. The score stays at the reach hit's 3, and the 50
        // goes to the separate suspicion value.
        assertEquals(new Decision(true, false, 3.0, 50.0), xray);
        assertEquals(1.0, model.score());
        assertEquals(49.8, model.xraySuspicion(), 1e-9);
        model.decay(5);
        // The score stops at zero instead of going to 1 - 5 = -4.
        assertEquals(0.0, model.score());
        // Decay lowers the score only; the count of each type stays.
        assertEquals(Map.of(ViolationType.ATTACK_REACH, 1, ViolationType.XRAY, 1), model.violations());
    }

    @Test
    void negativeOrNonFiniteWeightsAndDecaysAreRefused() {
        AntiCheatModel model = new AntiCheatModel();

        assertThrows(IllegalArgumentException.class, () -> model.add(ViolationType.SPEED, -1, 8, 30, true));
        assertThrows(IllegalArgumentException.class, () -> model.add(ViolationType.SPEED, Double.NaN, 8, 30, true));
        assertThrows(IllegalArgumentException.class, () -> model.decay(-0.5));
        // A refused call records no violation.
        assertEquals(Map.of(), model.violations());
    }
}
