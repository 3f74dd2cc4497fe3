/*
 * Gives the meteor story arc's hazard strength scaled by its phase factor, or 0 when no arc state
 * is present, the arc is paused, or another arc is running.
 */
package dev.tellenex.cosmos;

import dev.tellenex.story.StoryArcModel;
import dev.tellenex.story.StoryArcState;

import java.util.Optional;

public final class MeteorArcModel {
    private MeteorArcModel() {
    }

    public static double hazardStrength(Optional<StoryArcState> state) {
        return state
            .filter(current -> !current.paused())
            .filter(current -> "meteor".equals(current.arcId()))
            .map(current ->
                current.hazardStrength() * StoryArcModel.phaseHazardFactor(current.phaseId())
            )
            .orElse(0.0);
    }
}
