/*
 * Persists, per world, a set of marked block slots for each flood event, as one 4096-bit set per
 * event, dimension, chunk and base Y. track sets a bit, clear unsets it and drops the chunk once
 * its set is empty, and discard forgets a whole event. keys, bits and trackedBaseY let a caller
 * walk an event's chunks or find the section that holds a marked column. Every stored array has 64
 * longs and at least one set bit.
 */
package dev.tellenex.disasters.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class FloodWaterSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int COLUMNS_PER_CHUNK = 16 * 16;
    /**
     * 16 layers of 256 columns give 4096 bits per chunk.
     */
    public static final int MAXIMUM_BITS_PER_CHUNK = COLUMNS_PER_CHUNK * 16;

    /**
     * 4096 / 64 = 64 longs per chunk.
     */
    private static final int LONGS_PER_CHUNK = MAXIMUM_BITS_PER_CHUNK / Long.SIZE;

    private static final Codec<FloodWaterSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, CURRENT_SCHEMA_VERSION).optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION).forGetter(FloodWaterSavedData::schemaVersion),
            FloodChunkEntry.CODEC.listOf().optionalFieldOf("flooded_chunks", List.of()).forGetter(FloodWaterSavedData::entries)
    ).apply(instance, FloodWaterSavedData::new));

    public static final SavedDataType<FloodWaterSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("flood_water"),
            FloodWaterSavedData::new,
            CODEC,
            null
    );
    private final int schemaVersion;
    /**
     * Arrays are owned by this map and changed in place by track and clear; no stored array is all
     * zero.
     */
    private final Map<FloodChunkKey, long[]> chunks = new LinkedHashMap<>();

    public FloodWaterSavedData() {
        this(CURRENT_SCHEMA_VERSION, List.of());
    }

    private FloodWaterSavedData(final int schemaVersion, final List<FloodChunkEntry> entries) {
        this.schemaVersion = schemaVersion;
        for (final FloodChunkEntry entry : entries) {
            // Pads or truncates saved bits to exactly 64 longs, so short or overlong arrays load
            // with the expected size.
            final long[] normalized = Arrays.copyOf(entry.bits(), LONGS_PER_CHUNK);
            // All-zero chunks are skipped, keeping the rule that no stored array is empty.
            if (!isEmpty(normalized)) {
                this.chunks.put(entry.key(), normalized);
            }
        }
    }

    public int schemaVersion() {
        return this.schemaVersion;
    }

    public List<FloodChunkEntry> entries() {
        return this.chunks.entrySet().stream()
                .map(entry -> new FloodChunkEntry(entry.getKey(), entry.getValue()))
                .toList();
    }

    public void track(final FloodChunkKey key, final int bitIndex) {
        validateBitIndex(bitIndex);
        // A new key gets a zeroed array of 64 longs.
        final long[] bits = this.chunks.computeIfAbsent(key, ignored -> new long[LONGS_PER_CHUNK]);
        // Bit i lives in word i >>> 6 at position i & 63; for layer 2, column 5, i = 2 * 256 + 5 =
        // 517, which is word 8, bit 5.
        final long mask = 1L << (bitIndex & 63);
        final int word = bitIndex >>> 6;
        // Marks dirty only when the bit was not already set.
        if ((bits[word] & mask) == 0L) {
            bits[word] |= mask;
            this.setDirty();
        }
    }

    public long[] bits(final FloodChunkKey key) {
        // Returns the stored array itself, not a copy, or null when the key has no set bits.
        return this.chunks.get(key);
    }

    public void clear(final FloodChunkKey key, final int bitIndex) {
        validateBitIndex(bitIndex);
        final long[] bits = this.chunks.get(key);
        if (bits == null) {
            return;
        }
        final int word = bitIndex >>> 6;
        final long mask = 1L << (bitIndex & 63);
        if ((bits[word] & mask) == 0L) {
            return;
        }
        bits[word] &= ~mask;
        // Removing the emptied chunk keeps every stored array non-empty.
        if (isEmpty(bits)) {
            this.chunks.remove(key);
        }
        this.setDirty();
    }

    public List<FloodChunkKey> keys(final UUID eventId) {
        return this.chunks.keySet().stream()
                .filter(key -> key.eventId().equals(eventId))
                .toList();
    }

    public Collection<UUID> eventIds() {
        return this.chunks.keySet().stream()
                .map(FloodChunkKey::eventId)
                .distinct()
                .toList();
    }

    public boolean hasEvent(final UUID eventId) {
        return this.chunks.keySet().stream().anyMatch(key -> key.eventId().equals(eventId));
    }

    public OptionalInt trackedBaseY(
            final UUID eventId,
            final String dimensionId,
            final int chunkX,
            final int chunkZ,
            final int column
    ) {
        // Columns are numbered 0 to 255 within a chunk.
        if (column < 0 || column >= COLUMNS_PER_CHUNK) {
            throw new IllegalArgumentException("Flood column is outside a chunk: " + column);
        }

        // Any base Y can match; the first key in insertion order with a set bit in that column
        // decides the result.
        for (final Map.Entry<FloodChunkKey, long[]> entry : this.chunks.entrySet()) {
            final FloodChunkKey key = entry.getKey();
            if (!key.eventId().equals(eventId)
                    || !key.dimensionId().equals(dimensionId)
                    || key.chunkX() != chunkX
                    || key.chunkZ() != chunkZ) {
                continue;
            }

            // Bits are laid out as 16 layers of one bit per column.
            final long[] bits = entry.getValue();
            for (int layer = 0; layer < 16; layer++) {
                // Checks the same column in each of the 16 layers, stepping 256 bits at a time.
                final int bitIndex = layer * COLUMNS_PER_CHUNK + column;
                if ((bits[bitIndex >>> 6] & (1L << (bitIndex & 63))) != 0L) {
                    return OptionalInt.of(key.baseY());
                }
            }
        }

        // Empty when no section of that chunk has the column marked for the event.
        return OptionalInt.empty();
    }

    public void discard(final UUID eventId) {
        if (this.chunks.keySet().removeIf(key -> key.eventId().equals(eventId))) {
            this.setDirty();
        }
    }

    private static boolean isEmpty(final long[] bits) {
        for (final long word : bits) {
            if (word != 0L) {
                return false;
            }
        }
        return true;
    }

    private static void validateBitIndex(final int bitIndex) {
        // Valid indexes run from 0 to 4095.
        if (bitIndex < 0 || bitIndex >= MAXIMUM_BITS_PER_CHUNK) {
            throw new IllegalArgumentException("Flood bit index is outside the tracked range: " + bitIndex);
        }
    }
}
