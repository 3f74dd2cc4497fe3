package dev.tellenex.disasters;

import dev.tellenex.events.EventManager;
import dev.tellenex.story.StoryArcService;
import dev.tellenex.story.StoryArcState;

/** Applies story/difficulty progression to user-requested atmospheric simulations. */
public final class AtmosphericProgressionService {
  private final StoryArcService storyArcs;
  private final EventManager events;

  public AtmosphericProgressionService(StoryArcService storyArcs, EventManager events) {
    this.storyArcs = storyArcs;
    this.events = events;
  }

  /** Returns the effective intensity to schedule, or throws when progression forbids the event. */
  public double validateAndAdjust(String typeId, double requestedIntensity) {
    // An absent arc becomes null so that validateSchedule can report it with a message.
    StoryArcState story = storyArcs.state().orElse(null);
    // Validation runs first because progressionIntensity reads the story phase and would fail on a
    // null story.
    AtmosphericProgressionModel.validateSchedule(typeId, story, events.snapshots());
    return AtmosphericProgressionModel.progressionIntensity(requestedIntensity, story);
  }
}
