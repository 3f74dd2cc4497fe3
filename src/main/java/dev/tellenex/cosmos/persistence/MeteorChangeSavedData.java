/*
 * Per-world saved store of block changes made by meteor events, plus the set of events marked for
 * rollback. Entries are keyed by event, dimension and position, kept in insertion order and capped
 * at 200,000. track keeps the first original state seen and the latest changed state; rollback
 * uses markRollback, then clear for each restored entry, then finishRollback to drop the rest.
 * Each method that changes content calls setDirty only when something actually changed, so
 * unchanged data is not saved again.
 */
package dev.tellenex.cosmos.persistence;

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

public final class MeteorChangeSavedData extends SavedData {
	public static final int CURRENT_SCHEMA_VERSION = 1;
	public static final int MAXIMUM_TRACKED_BLOCKS = 200_000;

	private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(
		UUID::fromString,
		UUID::toString
	);

	/**
	 * A missing schema version reads as the current one, and versions outside 1 to
	 * CURRENT_SCHEMA_VERSION fail decoding; a missing list reads as empty.
	 */
	static final Codec<MeteorChangeSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.intRange(1, CURRENT_SCHEMA_VERSION)
			.optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
			.forGetter(MeteorChangeSavedData::schemaVersion),
		MeteorBlockChange.CODEC.listOf()
			.optionalFieldOf("changed_blocks", List.of())
			.forGetter(MeteorChangeSavedData::entries),
		UUID_CODEC.listOf()
			.optionalFieldOf("rollback_events", List.of())
			.forGetter(data -> List.copyOf(data.rollbackEvents))
	).apply(instance, MeteorChangeSavedData::new));

	/**
	 * Registers under the meteor_changes id, with the no-argument constructor for new worlds and
	 * no data fixer type.
	 */
	public static final SavedDataType<MeteorChangeSavedData> TYPE = new SavedDataType<>(
		Tellenex.id("meteor_changes"),
		MeteorChangeSavedData::new,
		CODEC,
		null
	);

	private final int schemaVersion;
	private final Map<EntryKey, MeteorBlockChange> entries = new LinkedHashMap<>();
	private final Set<UUID> rollbackEvents = new LinkedHashSet<>();

	public MeteorChangeSavedData() {
		this(CURRENT_SCHEMA_VERSION, List.of(), List.of());
	}

	private MeteorChangeSavedData(
		int schemaVersion,
		List<MeteorBlockChange> entries,
		List<UUID> rollbackEvents
	) {
		this.schemaVersion = schemaVersion;
		// putIfAbsent keeps the first loaded entry when the saved list repeats a key.
		for (MeteorBlockChange entry : entries) {
			this.entries.putIfAbsent(EntryKey.of(entry), entry);
		}
		this.rollbackEvents.addAll(rollbackEvents);
	}

	public int schemaVersion() {
		return schemaVersion;
	}

	public List<MeteorBlockChange> entries() {
		return List.copyOf(entries.values());
	}

	/**
	 * An already tracked key can always be updated because it does not grow the map; a new key
	 * needs room under the cap.
	 */
	public boolean canTrack(UUID eventId, String dimensionId, BlockPos position) {
		return entries.containsKey(EntryKey.of(eventId, dimensionId, position))
			|| entries.size() < MAXIMUM_TRACKED_BLOCKS;
	}

	public boolean track(
		UUID eventId,
		String dimensionId,
		BlockPos position,
		BlockState originalState,
		BlockState changedState
	) {
		EntryKey key = EntryKey.of(eventId, dimensionId, position);
		MeteorBlockChange existing = entries.get(key);
		// The cap applies only to new keys; updates to existing ones always go through.
		if (existing == null && entries.size() >= MAXIMUM_TRACKED_BLOCKS) {
			return false;
		}
		// Keeping the first original state means repeated changes by one event still restore the
		// pre-event block; stone changed to magma and then to air records stone to air.
		MeteorBlockChange updated = new MeteorBlockChange(
			eventId,
			dimensionId,
			position.asLong(),
			existing == null ? originalState : existing.originalState(),
			changedState
		);
		// A null existing entry is never equal, so new entries are always stored.
		if (!updated.equals(existing)) {
			entries.put(key, updated);
			setDirty();
		}
		return true;
	}

	/**
	 * Linear scan over every entry, returned in insertion order.
	 */
	public List<MeteorBlockChange> entries(UUID eventId) {
		return entries.values().stream()
			.filter(entry -> entry.eventId().equals(eventId))
			.toList();
	}

	/**
	 * Event ids in first-seen order, each listed once.
	 */
	public Collection<UUID> eventIds() {
		return entries.values().stream()
			.map(MeteorBlockChange::eventId)
			.distinct()
			.toList();
	}

	public boolean hasEntries(UUID eventId) {
		return entries.keySet().stream().anyMatch(key -> key.eventId().equals(eventId));
	}

	public Set<UUID> rollbackEvents() {
		return Set.copyOf(rollbackEvents);
	}

	/**
	 * Marks dirty only when the id was not already present.
	 */
	public void markRollback(UUID eventId) {
		if (rollbackEvents.add(eventId)) {
			setDirty();
		}
	}

	public void clear(MeteorBlockChange entry) {
		if (entries.remove(EntryKey.of(entry)) != null) {
			setDirty();
		}
	}

	/**
	 * The |= runs the entry removal even when the id was not marked, and saves if either step
	 * changed anything.
	 */
	public void finishRollback(UUID eventId) {
		boolean changed = rollbackEvents.remove(eventId);
		changed |= entries.entrySet().removeIf(entry -> entry.getKey().eventId().equals(eventId));
		if (changed) {
			setDirty();
		}
	}

	public void discard(UUID eventId) {
		finishRollback(eventId);
	}

	/**
	 * Map key for entries; a record, so equal fields make equal keys.
	 */
	private record EntryKey(UUID eventId, String dimensionId, long blockPosition) {
		private static EntryKey of(MeteorBlockChange entry) {
			return new EntryKey(entry.eventId(), entry.dimensionId(), entry.blockPosition());
		}

		private static EntryKey of(UUID eventId, String dimensionId, BlockPos position) {
			return new EntryKey(eventId, dimensionId, position.asLong());
		}
	}
}
