/*
 * Per-world saved data holding each player's restraint entry, keyed by UUID. The map never keeps
 * an entry whose stacks are both empty: the loading constructor drops such entries and set removes
 * them. Each setter rebuilds the whole entry, carrying over the fields it does not change from the
 * current entry, and marks the data dirty.
 */
package dev.tellenex.social.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PlayerRestraintSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Same schema rules as the other saved data: only version 1 is accepted, and a missing players
     * list loads as empty.
     */
    private static final Codec<PlayerRestraintSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION).forGetter(PlayerRestraintSavedData::schemaVersion),
            PlayerRestraintEntry.CODEC.listOf().optionalFieldOf("players", List.of())
                    .forGetter(PlayerRestraintSavedData::entries)
    ).apply(instance, PlayerRestraintSavedData::new));

    public static final SavedDataType<PlayerRestraintSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("player_restraints"),
            PlayerRestraintSavedData::new,
            CODEC,
            null
    );

    private final int schemaVersion;
    /**
     * Keeps insertion order. If the saved list repeats a UUID, the later entry replaces the
     * earlier one.
     */
    private final Map<UUID, PlayerRestraintEntry> entries = new LinkedHashMap<>();

    public PlayerRestraintSavedData() {
        this(CURRENT_SCHEMA_VERSION, List.of());
    }

    private PlayerRestraintSavedData(int schemaVersion, List<PlayerRestraintEntry> entries) {
        this.schemaVersion = schemaVersion;
        for (PlayerRestraintEntry entry : entries) {
            if (!entry.empty()) this.entries.put(entry.playerId(), entry);
        }
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public List<PlayerRestraintEntry> entries() {
        // Returns a snapshot, so later changes to the map do not show in it.
        return List.copyOf(entries.values());
    }

    public Optional<PlayerRestraintEntry> get(UUID playerId) {
        return Optional.ofNullable(entries.get(playerId));
    }

    /**
     * Returns an empty stack when the player has no entry, and otherwise a copy made by the record
     * accessor.
     */
    public ItemStack collar(UUID playerId) {
        return get(playerId).map(PlayerRestraintEntry::collarStack).orElse(ItemStack.EMPTY);
    }

    public ItemStack handcuffs(UUID playerId) {
        return get(playerId).map(PlayerRestraintEntry::handcuffStack).orElse(ItemStack.EMPTY);
    }

    public int integrity(UUID playerId) {
        return get(playerId).map(PlayerRestraintEntry::restraintIntegrity).orElse(0);
    }

    /**
     * Keeps the existing handcuffs and integrity. Setting an empty collar when there are no
     * handcuffs removes the entry.
     */
    public void setCollar(UUID playerId, ItemStack stack) {
        PlayerRestraintEntry current = entries.get(playerId);
        set(new PlayerRestraintEntry(playerId, stack,
                current == null ? ItemStack.EMPTY : current.handcuffStack(),
                current == null ? 0 : current.restraintIntegrity()));
    }

    /**
     * Integrity is forced to 0 whenever the handcuff stack is empty. For example, removing the
     * handcuffs with integrity 50 stores 0.
     */
    public void setHandcuffs(UUID playerId, ItemStack stack, int integrity) {
        PlayerRestraintEntry current = entries.get(playerId);
        set(new PlayerRestraintEntry(playerId,
                current == null ? ItemStack.EMPTY : current.collarStack(),
                stack, stack.isEmpty() ? 0 : integrity));
    }

    /**
     * Does nothing when there are no handcuffs, so integrity is never stored without handcuffs,
     * and the data is not marked dirty. A negative value throws from the record constructor.
     */
    public void setIntegrity(UUID playerId, int integrity) {
        PlayerRestraintEntry current = entries.get(playerId);
        if (current == null || current.handcuffStack().isEmpty()) return;
        set(new PlayerRestraintEntry(playerId, current.collarStack(), current.handcuffStack(), integrity));
    }

    /**
     * Marks the data dirty only when an entry was actually removed.
     */
    public void clearAll(UUID playerId) {
        if (entries.remove(playerId) != null) setDirty();
    }

    /**
     * Marks the data dirty even when the new entry equals the old one.
     */
    private void set(PlayerRestraintEntry entry) {
        if (entry.empty()) entries.remove(entry.playerId());
        else entries.put(entry.playerId(), entry);
        setDirty();
    }
}
