/*
 * Keeps one player's anti-cheat tally: violation counts per type, a cumulative score that drives
 * alerts and kicks, and a separate x-ray suspicion value. add records one weighted violation and
 * returns a Decision, decay lowers both values, and reset clears everything.
 */
package dev.tellenex.security;

import java.util.EnumMap;
import java.util.Map;

public final class AntiCheatModel {
    /**
     * A type has no entry until its first violation, and count reports 0 for it until then.
     */
    private final Map<ViolationType, Integer> violations = new EnumMap<>(ViolationType.class);
    private double score;
    private double xraySuspicion;

    public Decision add(
            ViolationType type,
            double weight,
            double alertScore,
            double kickScore,
            boolean enforceable) {
        if (type == null || !Double.isFinite(weight) || weight < 0.0D) {
            throw new IllegalArgumentException("Invalid anti-cheat violation");
        }
        violations.merge(type, 1, Integer::sum);
        // X-ray hits are tracked separately and never count toward the kick score
        if (type == ViolationType.XRAY) {
            xraySuspicion += weight;
            // Every x-ray hit reports an alert and never a kick, and the returned score is left
            // unchanged.
            return new Decision(true, false, score, xraySuspicion);
        }
        double before = score;
        score += weight;
        // The alert fires only on the crossing: with alertScore 10, going from 8 to 11 alerts, but
        // a later hit from 11 does not. A kick fires on any enforceable hit at or above kickScore.
        return new Decision(before < alertScore && score >= alertScore, enforceable && score >= kickScore, score, xraySuspicion);
    }

    public void decay(double amount) {
        if (!Double.isFinite(amount) || amount < 0.0D) {
            throw new IllegalArgumentException("Invalid decay amount");
        }
        score = Math.max(0.0D, score - amount);
        // X-ray suspicion decays at one tenth of the rate, so decay(5) lowers score by 5 but
        // suspicion by 0.5. Neither value drops below zero.
        xraySuspicion = Math.max(0.0D, xraySuspicion - amount * 0.1D);
    }

    public double score() {
        return score;
    }

    public double xraySuspicion() {
        return xraySuspicion;
    }

    public int count(ViolationType type) {
        return violations.getOrDefault(type, 0);
    }

    public Map<ViolationType, Integer> violations() {
        // Returns an unmodifiable copy, so callers cannot change the live counts.
        return Map.copyOf(violations);
    }

    public void reset() {
        violations.clear();
        score = 0.0D;
        xraySuspicion = 0.0D;
    }

    public enum ViolationType {
        CLIENT_INTEGRITY,
        DENIED_MOD,
        ATTACK_REACH,
        BLOCK_REACH,
        ATTACK_RATE,
        SPEED,
        FLIGHT,
        XRAY
    }

    public record Decision(boolean alert, boolean kick, double score, double xraySuspicion) {}
}
