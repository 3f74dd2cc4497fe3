/*
 * Keeps, for each world save, the set of lore documents each player has discovered, and converts
 * it to and from a list of LoreDiscoveryEntry records through its codec. discover adds ids and
 * marks the data dirty so the game writes it out. discoveredBy and discoveredCount read the sets,
 * and entries builds the list the codec saves.
 */
package dev.tellenex.story.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class LoreDiscoverySavedData extends SavedData {
  private static final int CURRENT_SCHEMA_VERSION = 1;

  private static final Codec<LoreDiscoverySavedData> CODEC = RecordCodecBuilder.create(instance ->
      instance.group(
          Codec.intRange(1, CURRENT_SCHEMA_VERSION).optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION).forGetter(data -> CURRENT_SCHEMA_VERSION),
          LoreDiscoveryEntry.CODEC.listOf().optionalFieldOf("players", List.of()).forGetter(LoreDiscoverySavedData::entries)
      ).apply(instance, LoreDiscoverySavedData::new)
  );

  public static final SavedDataType<LoreDiscoverySavedData> TYPE = new SavedDataType<>(
      Tellenex.id("lore_discoveries"),
      LoreDiscoverySavedData::new,
      CODEC,
      null
  );

  private final Map<UUID, LinkedHashSet<String>> discoveries = new LinkedHashMap<>();

  public LoreDiscoverySavedData() {}

  /**
   * Entries for the same player are merged into one set, so a player repeated in saved data does
   * not overwrite their earlier entry.
   */
  private LoreDiscoverySavedData(int schemaVersion, List<LoreDiscoveryEntry> entries) {
    for (LoreDiscoveryEntry entry : entries) {
      discoveries.computeIfAbsent(entry.playerId(), ignored -> new LinkedHashSet<>())
          .addAll(entry.documentIds());
    }
  }

  public boolean discover(UUID playerId, String documentId) {
    if (playerId == null || documentId == null || documentId.isBlank()) {
      throw new IllegalArgumentException("Player and lore document id are required");
    }
    // Returns false for a document already recorded for the player. Only a real addition marks the
    // data dirty.
    boolean added = discoveries.computeIfAbsent(playerId, ignored -> new LinkedHashSet<>()).add(documentId);
    if (added) {
      setDirty();
    }
    return added;
  }

  public Set<String> discoveredBy(UUID playerId) {
    Set<String> found = discoveries.get(playerId);
    // Returns a copy, so callers cannot change the stored set.
    return found == null ? Set.of() : Set.copyOf(found);
  }

  public int discoveredCount(UUID playerId) {
    return discoveries.getOrDefault(playerId, new LinkedHashSet<>()).size();
  }

  public List<LoreDiscoveryEntry> entries() {
    List<LoreDiscoveryEntry> entries = new ArrayList<>(discoveries.size());
    discoveries.forEach((playerId, documents) -> entries.add(new LoreDiscoveryEntry(playerId, List.copyOf(documents))));
    return List.copyOf(entries);
  }
}
