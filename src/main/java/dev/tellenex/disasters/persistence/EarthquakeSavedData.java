/*
 * Persists, per world, the state blocks had before each earthquake event changed them, along with
 * the events whose rollback has begun. track stores the first original state seen for each event,
 * dimension and position; entries(eventId) and hasEntries let a caller find what to restore, clear
 * removes restored entries one by one, and finishRollback or discard drops the rollback flag and
 * anything left for the event. The schema version read on load is kept and written back unchanged.
 */
package dev.tellenex.disasters.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class EarthquakeSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Once this many entries are stored, track returns false for every call, including positions
     * already tracked.
     */
    public static final int MAXIMUM_TRACKED_BLOCKS = 200_000;

    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private static final Codec<EarthquakeSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, CURRENT_SCHEMA_VERSION).optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION).forGetter(EarthquakeSavedData::schemaVersion),
            EarthquakeBlockEntry.CODEC.listOf().optionalFieldOf("changed_blocks", List.of()).forGetter(EarthquakeSavedData::entries),
            UUID_CODEC.listOf().optionalFieldOf("rollback_events", List.of()).forGetter(state -> List.copyOf(state.rollbackEvents))
    ).apply(instance, EarthquakeSavedData::new));

    public static final SavedDataType<EarthquakeSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("earthquake_changes"),
            EarthquakeSavedData::new,
            CODEC,
            null
    );

    private final int schemaVersion;
    private final Map<EntryKey, EarthquakeBlockEntry> entries = new LinkedHashMap<>();
    private final Set<UUID> rollbackEvents = new LinkedHashSet<>();

    public EarthquakeSavedData() {
        // A fresh instance starts at the current schema with no entries or rollback flags.
        this(CURRENT_SCHEMA_VERSION, List.of(), List.of());
    }

    private EarthquakeSavedData(final int schemaVersion, final List<EarthquakeBlockEntry> entries, final List<UUID> rollbackEvents) {
        this.schemaVersion = schemaVersion;
        for (final EarthquakeBlockEntry entry : entries) {
            // The first entry for a repeated key wins.
            this.entries.putIfAbsent(EntryKey.of(entry), entry);
        }
        this.rollbackEvents.addAll(rollbackEvents);
    }

    public int schemaVersion() {
        return this.schemaVersion;
    }

    public List<EarthquakeBlockEntry> entries() {
        return List.copyOf(this.entries.values());
    }

    public boolean track(final UUID eventId, final String dimensionId, final BlockPos position, final BlockState originalState) {
        // The size check comes before the key lookup, so at the cap nothing is stored and false is
        // returned.
        if (this.entries.size() >= MAXIMUM_TRACKED_BLOCKS) {
            return false;
        }
        final EarthquakeBlockEntry entry = new EarthquakeBlockEntry(eventId, dimensionId, position.asLong(), originalState);
        // putIfAbsent keeps the earliest original state; a later track of the same block leaves it
        // unchanged but still returns true.
        if (this.entries.putIfAbsent(EntryKey.of(entry), entry) == null) {
            this.setDirty();
        }
        return true;
    }

    public List<EarthquakeBlockEntry> entries(final UUID eventId) {
        return this.entries.values().stream()
                .filter(entry -> entry.eventId().equals(eventId))
                .toList();
    }

    public Collection<UUID> eventIds() {
        return this.entries.values().stream()
                .map(EarthquakeBlockEntry::eventId)
                .distinct()
                .toList();
    }

    public boolean hasEntries(final UUID eventId) {
        // Scans keys only and stops at the first match without building a list.
        return this.entries.keySet().stream().anyMatch(key -> key.eventId().equals(eventId));
    }

    public Set<UUID> rollbackEvents() {
        return Set.copyOf(this.rollbackEvents);
    }

    public void markRollback(final UUID eventId) {
        if (this.rollbackEvents.add(eventId)) {
            this.setDirty();
        }
    }

    public void clear(final EarthquakeBlockEntry entry) {
        if (this.entries.remove(EntryKey.of(entry)) != null) {
            this.setDirty();
        }
    }

    public void finishRollback(final UUID eventId) {
        boolean changed = this.rollbackEvents.remove(eventId);
        // Evaluated whether or not the rollback flag existed, so both removals always run.
        changed |= this.entries.entrySet().removeIf(entry -> entry.getKey().eventId().equals(eventId));
        if (changed) {
            this.setDirty();
        }
    }

    public void discard(final UUID eventId) {
        // Same as finishRollback: removes both the rollback flag and every entry for the event.
        this.finishRollback(eventId);
    }

    private record EntryKey(UUID eventId, String dimensionId, long blockPosition) {
        private static EntryKey of(final EarthquakeBlockEntry entry) {
            return new EntryKey(entry.eventId(), entry.dimensionId(), entry.blockPosition());
        }
    }
}
