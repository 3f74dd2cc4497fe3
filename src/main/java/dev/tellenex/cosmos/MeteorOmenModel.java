/*
 * Maps the story arc state to a meteor omen profile. Only an unpaused "meteor" arc in its "signs"
 * or "escalation" phase yields one: signs waits 2,400 to 4,800 ticks between cues with one
 * particle, and escalation halves the wait and shows three particles. Any other state, including
 * an empty input, yields empty.
 */
package dev.tellenex.cosmos;

import dev.tellenex.story.StoryArcState;

import java.util.Optional;

/** Small, server-side visual cues that make a meteor story arc visible. */
public final class MeteorOmenModel {
  private MeteorOmenModel() {
  }

  public static Optional<Profile> profile(Optional<StoryArcState> state) {
    return state
      .filter(current -> !current.paused())
      .filter(current -> "meteor".equals(current.arcId()))
      .flatMap(current -> switch (current.phaseId()) {
        case "signs" ->
          Optional.of(new Profile("signs", 2_400, 4_800, 1));
        case "escalation" ->
          Optional.of(new Profile("escalation", 1_200, 2_400, 3));
        default ->
          Optional.empty();
      });
  }

  public record Profile(String phase, int minimumIntervalTicks, int maximumIntervalTicks, int skyParticleCount) {
    /**
     * Rejects a minimum below one, a maximum under the minimum, or no particles, so the random
     * draw in the omen service always has a non-empty range.
     */
    public Profile {
      if (minimumIntervalTicks < 1 || maximumIntervalTicks < minimumIntervalTicks || skyParticleCount < 1) {
        throw new IllegalArgumentException("Meteor omen profile is invalid");
      }
    }
  }
}
