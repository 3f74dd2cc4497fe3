/*
 * Persists, per world, the blocks that blood-rain events changed so each change can later be
 * undone, plus the events whose rollback has begun. track records or updates a change keyed by
 * event, dimension and position; markRollback flags an event, clear drops single entries as they
 * are restored, and finishRollback removes the flag and any leftover entries for that event.
 * Entries and flags keep insertion order, and setDirty is called only when something changes.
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

public final class BloodRainSavedData extends SavedData {
    /**
     * Cap on stored entries; track refuses new positions once it is reached but still updates
     * positions already stored.
     */
    public static final int MAXIMUM_TRACKED_BLOCKS = 100_000;

    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private static final Codec<BloodRainSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(1, 1).optionalFieldOf("schema_version", 1).forGetter(state -> 1),
                BloodRainBlockChange.CODEC.listOf().optionalFieldOf("changed_blocks", List.of()).forGetter(BloodRainSavedData::entries),
                UUID_CODEC.listOf().optionalFieldOf("rollback_events", List.of()).forGetter(state -> List.copyOf(state.rollbackEvents))
            ).apply(instance, BloodRainSavedData::new));

    public static final SavedDataType<BloodRainSavedData> TYPE = new SavedDataType<>(
        Tellenex.id("blood_rain_changes"),
        BloodRainSavedData::new,
        CODEC,
        null
    );

    /**
     * Keyed by event, dimension and packed position, so the same block can be tracked separately
     * for different events.
     */
    private final Map<EntryKey, BloodRainBlockChange> entries = new LinkedHashMap<>();
    private final Set<UUID> rollbackEvents = new LinkedHashSet<>();

    public BloodRainSavedData() {
    }

    private BloodRainSavedData(final int schemaVersion, final List<BloodRainBlockChange> entries, final List<UUID> rollbacks) {
        for (final BloodRainBlockChange entry : entries) {
            // Duplicate keys in a saved list keep their first entry.
            this.entries.putIfAbsent(EntryKey.of(entry), entry);
        }
        this.rollbackEvents.addAll(rollbacks);
    }

    public List<BloodRainBlockChange> entries() {
        return List.copyOf(this.entries.values());
    }

    public List<BloodRainBlockChange> entries(final UUID eventId) {
        return this.entries.values().stream().filter(entry -> entry.eventId().equals(eventId)).toList();
    }

    public Collection<UUID> eventIds() {
        // Distinct event ids in the order their first entry was added.
        return this.entries.values().stream().map(BloodRainBlockChange::eventId).distinct().toList();
    }

    public Set<UUID> rollbackEvents() {
        return Set.copyOf(this.rollbackEvents);
    }

    public boolean track(
        final UUID eventId,
        final String dimensionId,
        final BlockPos position,
        final BlockState originalState,
        final BlockState changedState
    ) {
        final EntryKey key = EntryKey.of(eventId, dimensionId, position);
        final BloodRainBlockChange existing = this.entries.get(key);
        // The cap only stops new keys: an existing key is still updated even when 100,000 entries
        // are stored.
        if (existing == null && this.entries.size() >= MAXIMUM_TRACKED_BLOCKS) {
            return false;
        }
        final BloodRainBlockChange updated = new BloodRainBlockChange(
            eventId,
            dimensionId,
            position.asLong(),
            existing == null ? originalState : existing.originalState(),
            changedState
        );
        // Record equality compares all five fields, so tracking an identical change again does not
        // mark the data dirty.
        if (!updated.equals(existing)) {
            this.entries.put(key, updated);
            this.setDirty();
        }
        return true;
    }

    public void markRollback(final UUID eventId) {
        if (this.rollbackEvents.add(eventId)) {
            this.setDirty();
        }
    }

    public void clear(final BloodRainBlockChange entry) {
        if (this.entries.remove(EntryKey.of(entry)) != null) {
            this.setDirty();
        }
    }

    public void finishRollback(final UUID eventId) {
        boolean changed = this.rollbackEvents.remove(eventId);
        // Runs even when no rollback flag was present, removing any remaining entries for the
        // event.
        changed |= this.entries.entrySet().removeIf(entry -> entry.getKey().eventId().equals(eventId));
        if (changed) {
            this.setDirty();
        }
    }

    private record EntryKey(UUID eventId, String dimensionId, long blockPosition) {
        private static EntryKey of(final BloodRainBlockChange entry) {
            return new EntryKey(entry.eventId(), entry.dimensionId(), entry.blockPosition());
        }

        private static EntryKey of(final UUID eventId, final String dimensionId, final BlockPos position) {
            return new EntryKey(eventId, dimensionId, position.asLong());
        }
    }
}
