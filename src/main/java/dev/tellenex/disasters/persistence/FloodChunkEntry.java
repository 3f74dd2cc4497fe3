/*
 * Pairs a flood chunk key with its bit array and saves the key's parts as separate fields next to
 * the bits as a long stream. The array is cloned on the way in and on the way out, so no caller
 * holds the array stored in the record.
 */
package dev.tellenex.disasters.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.UUID;
import java.util.stream.LongStream;

public record FloodChunkEntry(FloodChunkKey key, long[] bits) {
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<FloodChunkEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("event_id").forGetter(entry -> entry.key().eventId()),
            Codec.STRING.fieldOf("dimension").forGetter(entry -> entry.key().dimensionId()),
            Codec.INT.fieldOf("chunk_x").forGetter(entry -> entry.key().chunkX()),
            Codec.INT.fieldOf("chunk_z").forGetter(entry -> entry.key().chunkZ()),
            Codec.INT.fieldOf("base_y").forGetter(entry -> entry.key().baseY()),
            Codec.LONG_STREAM.fieldOf("bits").forGetter(entry -> Arrays.stream(entry.bits()))
    ).apply(instance, (final UUID eventId,
                       final String dimensionId,
                       final Integer chunkX,
                       final Integer chunkZ,
                       final Integer baseY,
                       final LongStream bits) -> new FloodChunkEntry(
            new FloodChunkKey(eventId, dimensionId, chunkX, chunkZ, baseY),
            bits.toArray()
    )));

    public FloodChunkEntry {
        // Copying here means later edits to the caller's array do not reach the record.
        bits = bits.clone();
    }

    @Override
    public long[] bits() {
        // Returns a fresh copy on each call, so edits by the caller leave the record unchanged.
        return this.bits.clone();
    }
}
