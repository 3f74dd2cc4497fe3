/*
 * Gates atmospheric event starts on story arc state and live events, and scales requested
 * intensity by story phase and hazard strength. requiredArc maps a type to the arc it needs: "*"
 * means any arc, and the empty string means the type is not gated. validateSchedule throws
 * IllegalStateException at the first rule that fails.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventSnapshot;
import dev.tellenex.story.StoryArcState;

import java.util.List;
import java.util.Set;

/** Validates atmospheric operator events against the public story and avoids conflicting phenomena. */
public final class AtmosphericProgressionModel {
  /**
   * Types in this set may not overlap one another; magnetic_storm is outside it and is only
   * checked for duplicates.
   */
  private static final Set<String> EXCLUSIVE_WEATHER_EVENTS =
      Set.of("sandstorm", "flood", "blizzard", "storm", "blood_rain");

  private AtmosphericProgressionModel() {}

  public static String requiredArc(String typeId) {
    return switch (typeId) {
      case "magnetic_storm" -> "meteor";
      case "blood_rain" -> "epidemic";
      case "storm" -> "*";
      default -> "";
    };
  }

  public static void validateSchedule(
      String typeId, StoryArcState story, List<EventSnapshot> activeEvents) {
    String requiredArc = requiredArc(typeId);
    // Ungated types skip every check below, including the duplicate check.
    if (requiredArc.isEmpty()) {
      return;
    }
    if (story == null) {
      throw new IllegalStateException("A story arc must be active before starting " + typeId);
    }
    if (story.paused()) {
      throw new IllegalStateException("The active story arc is paused");
    }
    if (!requiredArc.equals("*") && !story.arcId().equals(requiredArc)) {
      throw new IllegalStateException(typeId + " requires the " + requiredArc + " story arc");
    }
    if ("signs".equals(story.phaseId())) {
      throw new IllegalStateException(
          typeId + " is only available from story escalation onward");
    }
    // Events in terminal phases are skipped, so completed or cancelled events never block a new
    // start.
    for (EventSnapshot active : activeEvents) {
      if (active.phase().isTerminal()) {
        continue;
      }
      if (active.typeId().equals(typeId)) {
        throw new IllegalStateException(typeId + " is already active");
      }
      // Example: starting storm while blood_rain is live conflicts, but starting magnetic_storm
      // during a storm does not.
      if (EXCLUSIVE_WEATHER_EVENTS.contains(typeId)
          && EXCLUSIVE_WEATHER_EVENTS.contains(active.typeId())) {
        throw new IllegalStateException(
            typeId + " conflicts with active weather event " + active.typeId());
      }
    }
  }

  /** Scales operator intensity by story phase and difficulty hazard strength. */
  public static double progressionIntensity(double requestedIntensity, StoryArcState story) {
    if (!Double.isFinite(requestedIntensity)
        || requestedIntensity < 0.0D
        || requestedIntensity > 1.0D) {
      throw new IllegalArgumentException("Atmospheric intensity must be between zero and one");
    }
    // Signs maps to 0, so even if validation were bypassed the intensity would be zero. An
    // unrecognised phase throws.
    double phaseCap =
        switch (story.phaseId()) {
          case "signs" -> 0.0D;
          case "escalation" -> 0.65D;
          case "crisis" -> 1.0D;
          case "resolution" -> 0.45D;
          default ->
              throw new IllegalArgumentException("Unknown story phase: " + story.phaseId());
        };
    // Example: 0.8 requested in resolution with hazard strength 1.0 gives 0.8 × 0.45 = 0.36. story
    // must be non-null here.
    return requestedIntensity * phaseCap * story.hazardStrength();
  }
}
