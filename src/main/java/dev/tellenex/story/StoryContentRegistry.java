/*
 * Loads lore documents and story cues from JSON files in the server data packs on each resource
 * reload, and serves them by id. A reload parses both directories into fresh maps. It then
 * replaces the two volatile fields with immutable copies, so a lookup running during a reload sees
 * either the whole old set or the whole new set. A file that fails to read or parse is logged and
 * skipped, and the other files still load.
 */
package dev.tellenex.story;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.tellenex.Tellenex;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class StoryContentRegistry implements SimpleSynchronousResourceReloadListener {
  private static final String LORE_PATH = "story/lore";
  private static final String CUE_PATH = "story/cues";
  /**
   * Both maps start empty, so lookups made before the first reload find nothing instead of
   * failing.
   */
  private volatile Map<String, LoreDocumentDefinition> lore = Map.of();
  private volatile Map<String, StoryCueDefinition> cues = Map.of();

  @Override public Identifier getFabricId() {
    return Tellenex.id("story_content");
  }

  @Override public void onResourceManagerReload(ResourceManager manager) {
    Map<String, LoreDocumentDefinition> loadedLore = load(manager, LORE_PATH, LoreDocumentDefinition::fromJson);
    Map<String, StoryCueDefinition> loadedCues = load(manager, CUE_PATH, StoryCueDefinition::fromJson);
    lore = Map.copyOf(loadedLore);
    cues = Map.copyOf(loadedCues);
    Tellenex.LOGGER.info("Loaded {} lore documents and {} story cues", lore.size(), cues.size());
  }

  public Optional<LoreDocumentDefinition> lore(String id) {
    return Optional.ofNullable(lore.get(id));
  }

  public Optional<StoryCueDefinition> cue(String id) {
    return Optional.ofNullable(cues.get(id));
  }

  public Collection<LoreDocumentDefinition> loreDocuments() {
    // The immutable copies have no defined iteration order, so both listing methods sort by id to
    // give a stable order.
    return lore.values().stream().sorted(Comparator.comparing(LoreDocumentDefinition::id)).toList();
  }

  public Collection<StoryCueDefinition> storyCues() {
    return cues.values().stream().sorted(Comparator.comparing(StoryCueDefinition::id)).toList();
  }

  private static <T> Map<String, T> load(
      ResourceManager manager,
      String directory,
      DefinitionParser<T> parser
  ) {
    Map<String, T> result = new LinkedHashMap<>();
    for (Map.Entry<Identifier, Resource> entry : manager.listResources(directory, id -> id.getPath().endsWith(".json")).entrySet()) {
      Identifier resourceId = entry.getKey();
      // Strips the directory and its slash, then the extension:
      // tellenex:story/lore/intro/first.json becomes intro/first, while other:story/cues/bell.json
      // becomes other:bell.
      String relative = resourceId.getPath().substring(directory.length() + 1);
      relative = relative.substring(0, relative.length() - ".json".length());
      // Definitions in the mod's own namespace are keyed by their relative path alone
      String definitionId = resourceId.getNamespace().equals("tellenex")
          ? relative
          : resourceId.getNamespace() + ":" + relative;
      try (BufferedReader reader = entry.getValue().openAsReader()) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        result.put(definitionId, parser.parse(definitionId, json));
      } catch (IOException | RuntimeException exception) {
        Tellenex.LOGGER.error("Could not load story definition {}", resourceId, exception);
      }
    }
    return result;
  }

  @FunctionalInterface
  private interface DefinitionParser<T> {
    T parse(String id, JsonObject json);
  }
}
