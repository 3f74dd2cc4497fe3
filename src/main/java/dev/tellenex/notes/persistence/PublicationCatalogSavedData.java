/*
 * Stores the world's catalogue of published written books, keyed by publication UUID in insertion
 * order, and saves it as SavedData under the publication_catalog id. Both the load constructor and
 * add enforce the same rules: a unique id, no second identical book from the same publisher, at
 * most 256 entries overall and at most 16 per publisher. Changes through add and remove mark the
 * data dirty so the game writes it back. Readers get either an insertion-ordered copy from entries
 * or a newest-first list.
 */
package dev.tellenex.notes.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PublicationCatalogSavedData extends SavedData {
    public static final int MAX_PUBLICATIONS_GLOBAL = 256;
    public static final int MAX_PUBLICATIONS_PER_PUBLISHER = 16;
    private static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * A missing schema_version defaults to the current version and a missing publications list to
     * an empty list, while a version outside 1..CURRENT_SCHEMA_VERSION fails to decode. The getter
     * always writes the current version.
     */
    private static final Codec<PublicationCatalogSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, CURRENT_SCHEMA_VERSION).optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                    .forGetter(data -> CURRENT_SCHEMA_VERSION),
            PublicationEntry.CODEC.listOf().optionalFieldOf("publications", List.of())
                    .forGetter(PublicationCatalogSavedData::entries))
            .apply(instance, PublicationCatalogSavedData::new));
    public static final SavedDataType<PublicationCatalogSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("publication_catalog"), PublicationCatalogSavedData::new, CODEC, null);

    private final Map<UUID, PublicationEntry> entries = new LinkedHashMap<>();

    public PublicationCatalogSavedData() {
    }

    /**
     * Rebuilds the map in saved order and silently drops entries that would break the rules. Once
     * 256 entries are kept, the rest are ignored. A later entry is also skipped if its id repeats,
     * if its publisher already has 16 entries, or if it holds the same book as an earlier entry
     * from that publisher. For example, 20 distinct saved entries from one publisher keep only the
     * first 16.
     */
    private PublicationCatalogSavedData(int schemaVersion, List<PublicationEntry> entries) {
        for (PublicationEntry entry : entries) {
            if (this.entries.size() >= MAX_PUBLICATIONS_GLOBAL) {
                break;
            }
            if (this.entries.containsKey(entry.id())
                    || this.countByPublisher(entry.publisherId()) >= MAX_PUBLICATIONS_PER_PUBLISHER
                    || this.findDuplicate(entry.publisherId(), entry.book()).isPresent()) {
                continue;
            }
            this.entries.put(entry.id(), entry);
        }
    }

    /**
     * Unlike loading, add reports why an entry is refused. EXISTS and DUPLICATE are checked before
     * the limits, so resubmitting an identical book still returns DUPLICATE when the catalogue is
     * full. Only the ADDED path changes state and marks the data dirty.
     */
    public AddResult add(PublicationEntry entry) {
        if (this.entries.containsKey(entry.id())) {
            return AddResult.EXISTS;
        }
        if (this.findDuplicate(entry.publisherId(), entry.book()).isPresent()) {
            return AddResult.DUPLICATE;
        }
        if (this.entries.size() >= MAX_PUBLICATIONS_GLOBAL) {
            return AddResult.GLOBAL_LIMIT;
        }
        if (this.countByPublisher(entry.publisherId()) >= MAX_PUBLICATIONS_PER_PUBLISHER) {
            return AddResult.PUBLISHER_LIMIT;
        }
        this.entries.put(entry.id(), entry);
        this.setDirty();
        return AddResult.ADDED;
    }

    public Optional<PublicationEntry> find(UUID id) {
        return Optional.ofNullable(this.entries.get(id));
    }

    /**
     * Matches on the same publisher plus full equality of the book content. The same book from a
     * different publisher is not a duplicate. The search scans entries linearly and returns the
     * earliest match in insertion order.
     */
    public Optional<PublicationEntry> findDuplicate(UUID publisherId, WrittenBookContent book) {
        return this.entries.values().stream()
                .filter(entry -> entry.publisherId().equals(publisherId) && entry.book().equals(book))
                .findFirst();
    }

    public Optional<PublicationEntry> remove(UUID id) {
        PublicationEntry entry = this.entries.remove(id);
        if (entry != null) {
            this.setDirty();
        }

        return Optional.ofNullable(entry);
    }

    public int size() {
        return this.entries.size();
    }

    /**
     * Scans every entry in turn, so a publisher with nothing published gets 0.
     */
    public long countByPublisher(UUID publisherId) {
        return this.entries.values().stream().filter(entry -> entry.publisherId().equals(publisherId)).count();
    }

    /**
     * Returns an unmodifiable copy in insertion order, which is also the order the codec saves.
     */
    public List<PublicationEntry> entries() {
        return List.copyOf(new ArrayList<>(this.entries.values()));
    }

    /**
     * Sorts a fresh stream on every call, putting the larger publishedAtEpochMillis first. Entries
     * with equal timestamps are ordered by ascending UUID, which keeps the order the same from
     * call to call. For example, entries at 1000 and 2000 come out as 2000, then 1000.
     */
    public List<PublicationEntry> newestFirst() {
        return this.entries.values().stream()
                .sorted(Comparator.comparingLong(PublicationEntry::publishedAtEpochMillis).reversed()
                        .thenComparing(PublicationEntry::id))
                .toList();
    }

    public enum AddResult {
        ADDED,
        EXISTS,
        DUPLICATE,
        PUBLISHER_LIMIT,
        GLOBAL_LIMIT
    }
}
