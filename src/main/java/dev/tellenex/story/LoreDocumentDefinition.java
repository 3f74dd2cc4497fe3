/*
 * Describes one lore document and validates it on construction. Every instance therefore has
 * non-blank, length-limited text fields and between 1 and 32 page keys. fromJson maps a JSON
 * object's fields onto the record, with pages required and tags optional. Bad values are rejected
 * with IllegalArgumentException.
 */
package dev.tellenex.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Data-driven lore document descriptor. Document content is localized through
 * Minecraft translation keys.
 */
public record LoreDocumentDefinition(
    String id,
    String title,
    String titleKey,
    String author,
    String arc,
    List<String> pageKeys,
    List<String> tags
) {
    public static final int MAX_PAGES = 32;

    public LoreDocumentDefinition {
        requireText(id, "id", 128);
        requireText(title, "title", 32);
        requireText(titleKey, "title_key", 160);
        requireText(author, "author", 64);
        requireText(arc, "arc", 64);
        // Copying before the size and element checks means later changes to the caller's lists
        // cannot bypass validation. List.copyOf also rejects null elements with a
        // NullPointerException.
        pageKeys = List.copyOf(Objects.requireNonNull(pageKeys, "pageKeys"));
        tags = List.copyOf(Objects.requireNonNull(tags, "tags"));
        // Example: an empty pages array or one with 33 keys is rejected, while 1 to 32 keys pass.
        if (pageKeys.isEmpty() || pageKeys.size() > MAX_PAGES) {
            throw new IllegalArgumentException("Lore document pages must contain 1-32 entries");
        }
        pageKeys.forEach(key -> requireText(key, "page key", 160));
        tags.forEach(tag -> requireText(tag, "tag", 64));
    }

    public static LoreDocumentDefinition fromJson(String id, JsonObject json) {
        return new LoreDocumentDefinition(
            id,
            requiredString(json, "title"),
            requiredString(json, "title_key"),
            requiredString(json, "author"),
            requiredString(json, "arc"),
            stringList(json, "pages", true),
            stringList(json, "tags", false)
        );
    }

    /**
     * A missing optional list becomes an empty immutable list. A present one is copied element by
     * element, each element read as a string.
     */
    private static List<String> stringList(JsonObject json, String name, boolean required) {
        if (!json.has(name)) {
            if (required) {
                throw new IllegalArgumentException("Missing " + name);
            }
            return List.of();
        }
        JsonArray array = json.getAsJsonArray(name);
        List<String> values = new ArrayList<>(array.size());
        array.forEach(element -> values.add(element.getAsString()));
        return values;
    }

    private static String requiredString(JsonObject json, String name) {
        if (!json.has(name)) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return json.get(name).getAsString();
    }

    /**
     * Null, whitespace-only and too-long values all fail with the same message naming the field.
     */
    private static void requireText(String value, String name, int maxLength) {
        if (value == null || value.isBlank() || value.length() > maxLength) {
            throw new IllegalArgumentException("Invalid lore document " + name);
        }
    }
}
