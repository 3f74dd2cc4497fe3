/*
 * Holds one player's discovered lore document ids for saving. The player id is stored as a UUID
 * string, and the document list is optional and empty by default.
 */
package dev.tellenex.story.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record LoreDiscoveryEntry(UUID playerId, List<String> documentIds) {
  public static final Codec<LoreDiscoveryEntry> CODEC = RecordCodecBuilder.create(instance ->
      instance.group(
          UUIDUtil.STRING_CODEC.fieldOf("player_id").forGetter(LoreDiscoveryEntry::playerId),
          Codec.STRING.listOf().optionalFieldOf("documents", List.of()).forGetter(LoreDiscoveryEntry::documentIds)
      ).apply(instance, LoreDiscoveryEntry::new)
  );

  /**
   * Drops null ids, blank ids and duplicates while keeping first-seen order: [a, "", b, a] becomes
   * [a, b].
   */
  public LoreDiscoveryEntry {
    documentIds = documentIds.stream()
        .filter(id -> id != null && !id.isBlank())
        .distinct()
        .toList();
  }
}
