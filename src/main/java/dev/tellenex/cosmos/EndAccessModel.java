/*
 * Allows End unlocking only when a story state is present, not paused, on the "meteor" arc, and in
 * the "crisis" or "resolution" phase. An empty Optional or any other combination gives false.
 */
package dev.tellenex.cosmos;

import dev.tellenex.story.StoryArcState;

import java.util.Optional;

public final class EndAccessModel {
    private EndAccessModel() {
    }

    public static boolean canUnlock(Optional<StoryArcState> state) {
        return state.filter(current -> !current.paused())
                .filter(current -> "meteor".equals(current.arcId()))
                .map(current ->
                        "crisis".equals(current.phaseId())
                                || "resolution".equals(current.phaseId()))
                .orElse(false);
    }
}
