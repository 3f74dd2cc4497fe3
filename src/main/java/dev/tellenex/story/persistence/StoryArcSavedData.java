/*
 * Saves, for each world, the optional active story arc state and the schema version the data was
 * read at. Saving always writes the current version, 2. Loading accepts versions 1 and 2, treats a
 * missing field as the current version, and keeps the loaded number for callers through
 * schemaVersion.
 */
package dev.tellenex.story.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;
import dev.tellenex.story.StoryArcState;

import java.util.Optional;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class StoryArcSavedData extends SavedData {
  public static final int CURRENT_SCHEMA_VERSION = 2;

  private static final Codec<StoryArcSavedData> CODEC = RecordCodecBuilder.create(instance ->
      instance.group(
          Codec.intRange(1, CURRENT_SCHEMA_VERSION)
              .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
              .forGetter(data -> CURRENT_SCHEMA_VERSION),
          StoryArcState.CODEC.optionalFieldOf("active_arc").forGetter(StoryArcSavedData::state)
      ).apply(instance, StoryArcSavedData::new)
  );

  public static final SavedDataType<StoryArcSavedData> TYPE = new SavedDataType<>(
      Tellenex.id("story_arc"),
      StoryArcSavedData::new,
      CODEC,
      null
  );

  private final int schemaVersion;
  private Optional<StoryArcState> state;

  public StoryArcSavedData() {
    this(CURRENT_SCHEMA_VERSION, Optional.empty());
  }

  private StoryArcSavedData(int schemaVersion, Optional<StoryArcState> state) {
    this.schemaVersion = schemaVersion;
    this.state = state;
  }

  public int schemaVersion() {
    return schemaVersion;
  }

  public Optional<StoryArcState> state() {
    return state;
  }

  public void setState(StoryArcState state) {
    // Compares against the stored value, so setting an equal state does not mark the data dirty
    // and cause an extra save. A null state fails in Optional.of.
    if (!this.state.equals(Optional.of(state))) {
      this.state = Optional.of(state);
      setDirty();
    }
  }

  public void clear() {
    // Clearing a state that is already empty leaves the data clean.
    if (state.isPresent()) {
      state = Optional.empty();
      setDirty();
    }
  }
}
