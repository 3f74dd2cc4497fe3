/*
 * Gives the strength of solar cover formation from the story arc state. It is zero unless the arc
 * is an unpaused "heat" arc above 33 °C. Otherwise it is a temperature ramp, times the arc's
 * hazard strength, times a phase factor.
 */
package dev.tellenex.world;

import dev.tellenex.story.StoryArcModel;
import dev.tellenex.story.StoryArcState;

public final class SolarCoverModel {
    public static final double MINIMUM_FORMATION_CELSIUS = 33.0;
    public static final double FULL_FORMATION_CELSIUS = 42.0;

    private SolarCoverModel() {
    }

    public static double formationStrength(StoryArcState state) {
        if (state == null || state.paused() || !"heat".equals(state.arcId())
                || state.temperatureCelsius() <= MINIMUM_FORMATION_CELSIUS) {
            return 0.0;
        }
        // Only "escalation" and "crisis" produce cover. Escalation takes its factor from
        // StoryArcModel, crisis uses the full factor, and every other phase gives zero.
        double phaseFactor = switch (state.phaseId()) {
            case "escalation" -> StoryArcModel.phaseHazardFactor(state.phaseId());
            case "crisis" -> 1.0;
            default -> 0.0;
        };
        // A linear ramp from 33 °C to 42 °C, clamped to 0..1. At 37.5 °C it is 4.5 / 9 = 0.5. In
        // the crisis phase with hazardStrength 0.8, the result would be 0.5 × 0.8 × 1.0 = 0.4.
        double temperatureFactor = Math.clamp(
                (state.temperatureCelsius() - MINIMUM_FORMATION_CELSIUS) / (FULL_FORMATION_CELSIUS - MINIMUM_FORMATION_CELSIUS),
                0.0,
                1.0
        );
        return temperatureFactor * state.hazardStrength() * phaseFactor;
    }
}
