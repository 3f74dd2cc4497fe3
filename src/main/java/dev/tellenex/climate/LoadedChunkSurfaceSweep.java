/*
 * Walks the block columns of a level's ready chunks a few at a time, resuming where the previous
 * call stopped. refresh snapshots the chunk positions of one dimension into a sorted list and
 * carries the old cursor over. next hands out up to budget column coordinates, covering all 256
 * columns of one chunk row by row before it moves to the next chunk, then stores the advanced
 * cursor. Until refresh has run for a dimension, next returns an empty list for it.
 */
package dev.tellenex.climate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

final class LoadedChunkSurfaceSweep {
    private static final int COLUMNS_PER_CHUNK = 16 * 16;

    private final Map<ResourceKey<Level>, Cursor> cursors = new LinkedHashMap<>();

    void refresh(ServerLevel level) {
        final var chunks = new ArrayList<Long>();
        level.getChunkSource().chunkMap.forEachReadyToSendChunk(chunk -> chunks.add(chunk.getPos().pack()));
        // Sorting the packed longs makes the list order depend only on which chunks are present,
        // not on the order the chunk map reports them.
        chunks.sort(Comparator.naturalOrder());

        final var previous = cursors.get(level.dimension());
        // The old chunk index is wrapped into the new list size, and the wrap is skipped for an
        // empty list, which would divide by zero. For example, index 7 with 5 chunks resumes at 2.
        final int chunkIndex = previous == null || chunks.isEmpty() ? 0 : previous.chunkIndex() % chunks.size();
        final int columnIndex = previous == null ? 0 : previous.columnIndex();
        cursors.put(level.dimension(), new Cursor(List.copyOf(chunks), chunkIndex, columnIndex));
    }

    List<SurfaceColumn> next(ServerLevel level, int budget) {
        final var cursor = cursors.get(level.dimension());
        if (cursor == null || cursor.chunks().isEmpty() || budget < 1) {
            return List.of();
        }

        final var columns = new ArrayList<SurfaceColumn>(budget);
        int chunkIndex = cursor.chunkIndex();
        int columnIndex = cursor.columnIndex();
        int attempts = 0;
        // Each attempt either yields one column or skips one whole chunk, so budget plus chunk
        // count bounds the loop even when no listed chunk is loaded.
        final int maximumAttempts = budget + cursor.chunks().size();

        while (columns.size() < budget && attempts++ < maximumAttempts) {
            final long packedChunk = cursor.chunks().get(chunkIndex);
            final int chunkX = ChunkPos.getX(packedChunk);
            final int chunkZ = ChunkPos.getZ(packedChunk);
            // A chunk listed at refresh can be gone by now; getChunkNow then returns null and the
            // chunk is skipped as a whole.
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) != null) {
                // Column index 0..255 maps to local x = index % 16 and z = index / 16. For
                // example, index 37 in chunk (2, -1) gives block x 32 + 5 = 37 and z -16 + 2 =
                // -14.
                columns.add(new SurfaceColumn(
                        chunkX * 16 + columnIndex % 16,
                        chunkZ * 16 + columnIndex / 16));
                columnIndex++;
            } else {
                // Setting the index to 256 makes the wrap below advance to the next chunk.
                columnIndex = COLUMNS_PER_CHUNK;
            }

            if (columnIndex == COLUMNS_PER_CHUNK) {
                columnIndex = 0;
                chunkIndex = (chunkIndex + 1) % cursor.chunks().size();
            }
        }

        // The cursor is saved even when fewer columns than budget were found, so the next call
        // continues from here.
        cursors.put(level.dimension(), new Cursor(cursor.chunks(), chunkIndex, columnIndex));
        return List.copyOf(columns);
    }

    void clear() {
        cursors.clear();
    }

    private record Cursor(List<Long> chunks, int chunkIndex, int columnIndex) {
    }

    record SurfaceColumn(int x, int z) {
    }
}
