/*
 * Keeps the world's library of PNG image entries, indexed by hash in insertion order, and saves it
 * through SavedData under the png_library id. Loading goes through the private constructor, which
 * keeps the first entry for each hash. After that, add and remove are the only mutators, and each
 * marks the data dirty only when it actually changes the map, which tells the game to save it.
 * Callers read add's AddResult to learn why an image was refused.
 */
package dev.tellenex.notes.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;
import dev.tellenex.notes.PngImageModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PngLibrarySavedData extends SavedData {
    private static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Writes the current schema version and the entry list. On read, a missing schema_version
     * defaults to the current version and a missing images list becomes empty. A version outside
     * 1..CURRENT_SCHEMA_VERSION fails to decode.
     */
    private static final Codec<PngLibrarySavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, CURRENT_SCHEMA_VERSION).optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                    .forGetter(data -> CURRENT_SCHEMA_VERSION),
            PngImageEntry.CODEC.listOf().optionalFieldOf("images", List.of())
                    .forGetter(PngLibrarySavedData::entries))
            .apply(instance, PngLibrarySavedData::new));
    /**
     * The no-argument constructor supplies an empty library when no saved data exists, and the
     * codec handles data that does exist.
     */
    public static final SavedDataType<PngLibrarySavedData> TYPE = new SavedDataType<>(
            Tellenex.id("png_library"), PngLibrarySavedData::new, CODEC, null);

    /**
     * LinkedHashMap keeps insertion order, so entries() and the saved list return images in the
     * order they were added.
     */
    private final Map<String, PngImageEntry> entries = new LinkedHashMap<>();

    public PngLibrarySavedData() {
    }

    private PngLibrarySavedData(int schemaVersion, List<PngImageEntry> entries) {
        for (PngImageEntry entry : entries) {
            // putIfAbsent keeps the first entry for a repeated hash. Loading applies neither the
            // global limit nor the per-author limit, so every distinct hash in the saved data is
            // kept.
            this.entries.putIfAbsent(entry.hash(), entry);
        }
    }

    /**
     * Checks run in a fixed order. An existing hash is reported before either limit, so re-adding
     * a known image gives EXISTS even when the library is full. The global size check comes before
     * the per-author count, which scans every entry.
     */
    public AddResult add(PngImageEntry entry) {
        if (this.entries.containsKey(entry.hash())) {
            return AddResult.EXISTS;
        }
        if (this.entries.size() >= PngImageModel.MAX_IMAGES_GLOBAL) {
            return AddResult.GLOBAL_LIMIT;
        }
        if (this.countByAuthor(entry.authorId()) >= PngImageModel.MAX_IMAGES_PER_AUTHOR) {
            return AddResult.AUTHOR_LIMIT;
        }
        this.entries.put(entry.hash(), entry);
        this.setDirty();
        return AddResult.ADDED;
    }

    public Optional<PngImageEntry> find(String hash) {
        return Optional.ofNullable(this.entries.get(hash));
    }

    public Optional<PngImageEntry> remove(String hash) {
        PngImageEntry entry = this.entries.remove(hash);
        if (entry != null) {
            this.setDirty();
        }

        return Optional.ofNullable(entry);
    }

    public int size() {
        return this.entries.size();
    }

    /**
     * Scans every entry in turn, so an author with no images gets 0.
     */
    public long countByAuthor(UUID authorId) {
        return this.entries.values().stream().filter(entry -> entry.authorId().equals(authorId)).count();
    }

    /**
     * Returns an unmodifiable snapshot, so later adds or removes do not change a list already
     * handed out.
     */
    public List<PngImageEntry> entries() {
        return List.copyOf(new ArrayList<>(this.entries.values()));
    }

    public enum AddResult {
        ADDED,
        EXISTS,
        AUTHOR_LIMIT,
        GLOBAL_LIMIT
    }
}
