/*
 * Loads tellenex.json into a TellenexConfig and creates it from defaults when absent. For an
 * existing file it parses a JSON object, fills missing or null keys from the serialized defaults,
 * drops three retired cosmos keys and forces schemaVersion to the current value. It then binds the
 * result with Gson. When any of those steps changed the document, it is rewritten pretty-printed,
 * so older files gain new settings while keeping their own values.
 */
package dev.tellenex.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;

public final class TellenexConfigLoader {
    /**
     * The same instance writes the default file and serializes defaults for merging, so merged key
     * names match what fromJson binds.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private TellenexConfigLoader() {
    }

    /**
     * Never throws. Any I/O, parse or binding error while loading is logged and defaults are
     * returned, and the file on disk is left untouched. A failed migration write-back is logged and
     * the loaded config is still returned.
     */
    public static TellenexConfig load(Path path, Logger logger) {
        final TellenexConfig defaults = TellenexConfig.defaults();
        try {
            Files.createDirectories(path.getParent());
            if (Files.notExists(path)) {
                // On first run the defaults are written and returned at once, skipping the merge
                // and migration steps.
                Files.writeString(path, GSON.toJson(defaults), StandardCharsets.UTF_8);
                logger.info("Created default Tellenex config at {}", path);
                return defaults;
            }

            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                // A top-level array or primitive such as [] is rejected here and handled by the
                // outer catch as a load failure.
                throw new IllegalArgumentException("Configuration document must be a JSON object");
            }
            JsonObject document = parsed.getAsJsonObject();
            JsonObject defaultDocument = GSON.toJsonTree(defaults).getAsJsonObject();
            // Merging runs first so the later steps see a complete document; |= still evaluates
            // the cosmos cleanup even when migrated is already true.
            boolean migrated = mergeMissing(document, defaultDocument);
            migrated |= removeDeprecatedCosmosFields(document);
            // The stored version is forced to CURRENT_SCHEMA_VERSION. A non-numeric value throws and
            // falls back to defaults.
            if (!document.has("schemaVersion")
                    || document.get("schemaVersion").getAsInt() != TellenexConfig.CURRENT_SCHEMA_VERSION) {
                document.addProperty("schemaVersion", TellenexConfig.CURRENT_SCHEMA_VERSION);
                migrated = true;
            }

            // Values present in the file win and only missing ones come from defaults; a value of
            // the wrong type throws JsonSyntaxException and falls back to defaults.
            TellenexConfig loaded = GSON.fromJson(document, TellenexConfig.class);
            if (loaded == null) {
                throw new IllegalArgumentException("Configuration document is empty");
            }
            if (migrated) {
                try {
                    // The merged document, not the bound object, is written back, so keys the
                    // config class does not know survive the rewrite.
                    Files.writeString(path, GSON.toJson(document), StandardCharsets.UTF_8);
                    logger.info("Migrated Tellenex config at {} to schema {}", path, loaded.schemaVersion());
                } catch (IOException writeException) {
                    logger.warn("Could not write migrated Tellenex config at {}", path, writeException);
                }
            }
            return loaded;
        } catch (IOException | RuntimeException exception) {
            logger.error("Could not load Tellenex config at {}; using defaults", path, exception);
            return defaults;
        }
    }

    /**
     * Recursively adds keys from defaults that the target lacks or holds as JSON null, descending
     * only where both sides are objects; a key of a different type is left alone. Example: target
     * {"cosmos":{}} with defaults {"cosmos":{"a":1}} gains cosmos.a and returns true.
     */
    private static boolean mergeMissing(JsonObject target, JsonObject defaults) {
        boolean changed = false;
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            String key = entry.getKey();
            JsonElement defaultValue = entry.getValue();
            if (!target.has(key) || target.get(key).isJsonNull()) {
                // deepCopy keeps the defaults tree from being shared into, and later mutated
                // through, the target document.
                target.add(key, defaultValue.deepCopy());
                changed = true;
                continue;
            }
            JsonElement targetValue = target.get(key);
            if (targetValue.isJsonObject() && defaultValue.isJsonObject()) {
                changed |= mergeMissing(targetValue.getAsJsonObject(), defaultValue.getAsJsonObject());
            }
        }
        return changed;
    }

    private static boolean removeDeprecatedCosmosFields(JsonObject document) {
        // Returns false and changes nothing when cosmos is absent or not an object.
        if (!document.has("cosmos") || !document.get("cosmos").isJsonObject()) return false;
        final JsonObject cosmos = document.getAsJsonObject("cosmos");
        // remove returns the removed element or null, so changed is true if any one of the three
        // keys existed.
        boolean changed = cosmos.remove("maximumImpactDistanceBlocks") != null;
        changed |= cosmos.remove("minimumFragmentDrops") != null;
        changed |= cosmos.remove("maximumFragmentDrops") != null;
        return changed;
    }
}
