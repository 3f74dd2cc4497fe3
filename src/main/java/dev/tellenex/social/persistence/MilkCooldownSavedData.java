/*
 * Per-world saved data that remembers, for each player, the tick of their last collection and
 * reports how many cooldown ticks remain. The codec loads the saved list into a UUID-keyed map,
 * and entries() turns it back into a list when saving. markCollected marks the data dirty so the
 * change gets written.
 */
package dev.tellenex.social.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class MilkCooldownSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * schema_version accepts only 1 and defaults to 1 when absent, so any other stored value fails
     * decoding. A missing players list loads as empty.
     */
    private static final Codec<MilkCooldownSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION).forGetter(MilkCooldownSavedData::schemaVersion),
            MilkCooldownEntry.CODEC.listOf().optionalFieldOf("players", List.of())
                    .forGetter(MilkCooldownSavedData::entries)
    ).apply(instance, MilkCooldownSavedData::new));

    public static final SavedDataType<MilkCooldownSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("femboy_milk_cooldowns"),
            MilkCooldownSavedData::new,
            CODEC,
            null
    );

    private final int schemaVersion;
    /**
     * Keeps insertion order. If the saved list repeats a UUID, the later entry wins.
     */
    private final Map<UUID, Long> collectedAtTicks = new LinkedHashMap<>();

    public MilkCooldownSavedData() {
        this(CURRENT_SCHEMA_VERSION, List.of());
    }

    private MilkCooldownSavedData(int schemaVersion, List<MilkCooldownEntry> entries) {
        this.schemaVersion = schemaVersion;
        for (MilkCooldownEntry entry : entries) {
            collectedAtTicks.put(entry.playerId(), entry.collectedAtTick());
        }
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public List<MilkCooldownEntry> entries() {
        return collectedAtTicks.entrySet().stream()
                .map(entry -> new MilkCooldownEntry(entry.getKey(), entry.getValue()))
                .toList();
    }

    public long remainingTicks(UUID playerId, long gameTick, long cooldownTicks) {
        Long collectedAt = collectedAtTicks.get(playerId);
        // An unknown player, or a current tick earlier than the stored one, means no cooldown.
        // Example: collected at 1000, now 1300, cooldown 600, so 600 − 300 = 300 ticks remain.
        if (collectedAt == null || gameTick < collectedAt) return 0L;
        return Math.max(0L, cooldownTicks - (gameTick - collectedAt));
    }

    /**
     * Overwrites any earlier tick, which restarts that player's cooldown from gameTick.
     */
    public void markCollected(UUID playerId, long gameTick) {
        collectedAtTicks.put(playerId, gameTick);
        setDirty();
    }
}
