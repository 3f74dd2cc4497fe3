/*
 * Raises water over existing water surfaces in loaded chunks while a flood is active, records each
 * placed block in saved data, and later removes those blocks in bounded batches. Event callbacks
 * drive filling: tick walks a per-event FillCursor over a player-prioritised list of loaded
 * chunks, one column at a time, and floodColumn stacks source water upward from a base height,
 * tracking each block as a bit. Rollback runs from the server tick callback, walking a
 * RollbackCursor over the saved chunk keys and clearing the highest tracked bit first. attach must
 * run before tick or rollback do anything, and detach drops every in-memory map.
 */
package dev.tellenex.disasters;

import dev.tellenex.disasters.persistence.FloodChunkKey;
import dev.tellenex.disasters.persistence.FloodWaterSavedData;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;

public final class FloodService {
    /**
     * Cap on saved chunk keys inspected per event per tick, so a long run of keys whose chunks are
     * unloaded cannot make one tick walk the whole list.
     */
    private static final int ROLLBACK_CHUNKS_PER_TICK = 256;

    private final EventManager eventManager;
    /**
     * Fill position per event instance, present while the event is ACTIVE and removed on RECOVERY,
     * terminal phases or stop.
     */
    private final Map<UUID, FillCursor> fillCursors = new LinkedHashMap<>();
    /**
     * Running totals per event, exposed through status(); they survive RECOVERY and are dropped
     * when the phase turns terminal or the event stops.
     */
    private final Map<UUID, MutableFloodStatus> statuses = new LinkedHashMap<>();
    private final Map<UUID, RollbackCursor> rollbackCursors = new LinkedHashMap<>();
    /**
     * Events with tracked water still to remove; processRollbacks iterates this set, and
     * finishRollback removes an entry together with its cursor.
     */
    private final Set<UUID> rollbackEvents = new LinkedHashSet<>();

    /**
     * Both stay null until attach and again after detach; tick, beginRollback, stop and
     * processRollbacks check for that.
     */
    private MinecraftServer server;
    private FloodWaterSavedData savedData;

    public FloodService(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * Hooks attach, the per-tick rollback and detach to the server lifecycle; the stopped handler
     * ignores any server other than the attached one.
     */
    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::attach);
        ServerTickEvents.END_SERVER_TICK.register(this::processRollbacks);
        ServerLifecycleEvents.SERVER_STOPPED.register(stoppedServer -> {
            if (server == stoppedServer) detach();
        });
    }

    public void phaseChanged(EventSnapshot event) {
        if (event.phase() == EventPhase.ACTIVE) {
            // putIfAbsent keeps an existing cursor's position if ACTIVE is reported again.
            fillCursors.putIfAbsent(event.instanceId(), new FillCursor());
        } else if (event.phase() == EventPhase.RECOVERY || event.phase().isTerminal()) {
            fillCursors.remove(event.instanceId());
            beginRollback(event.instanceId());
            // RECOVERY keeps the totals so status() can still report them while water is being
            // removed.
            if (event.phase().isTerminal()) statuses.remove(event.instanceId());
        }
    }

    public void tick(EventSnapshot event, long gameTick) {
        if (server == null || savedData == null || event.phase() != EventPhase.ACTIVE) return;

        // Filling always happens in the overworld, so an event whose area names another dimension
        // places nothing, because contains() compares against the overworld's identifier.
        ServerLevel level = server.overworld();
        // computeIfAbsent covers ticks that arrive without a prior ACTIVE phase change.
        FillCursor cursor = fillCursors.computeIfAbsent(event.instanceId(), ignored -> new FillCursor());
        MutableFloodStatus status = statuses.computeIfAbsent(event.instanceId(),
                ignored -> new MutableFloodStatus());
        int riseBlocks = FloodModel.riseBlocks(event);
        // An empty list is re-snapshotted; if no chunks are ready it stays empty and the loop
        // below does not run.
        if (cursor.chunks.isEmpty()) cursor.refresh(level);
        // The water-block budget is split across columns by rise height, so a budget B with a
        // 4-block rise visits B / 4 columns; when the rise exceeds B, integer division gives 0 and
        // max lifts it to 1.
        int columnsPerTick = Math.max(1, AtmosphericSafetyModel.FLOOD_WATER_BLOCKS_PER_TICK / riseBlocks);

        for (int processed = 0; processed < columnsPerTick && !cursor.chunks.isEmpty(); ++processed) {
            long packedChunk = cursor.chunks.get(cursor.chunkIndex);
            int chunkX = ChunkPos.getX(packedChunk);
            int chunkZ = ChunkPos.getZ(packedChunk);
            // The snapshot can be stale, so a chunk unloaded since then is skipped without loading
            // it, while the cursor still advances past it.
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) != null) {
                // x is the fast axis: columnIndex 37 gives offsets x 5 and z 2, the same layout
                // floodColumn rebuilds from the block coordinates.
                int x = chunkX * 16 + cursor.columnIndex % 16;
                int z = chunkZ * 16 + cursor.columnIndex / 16;
                // Counts every loaded column visited, including columns outside the area or
                // without a water source.
                status.columnsVisited++;
                FloodColumnResult result = floodColumn(level, event, x, z, riseBlocks);
                if (result.placedBlocks > 0) {
                    status.changedColumns++;
                    status.placedBlocks += result.placedBlocks;
                    status.maximumFilledLayer = Math.max(status.maximumFilledLayer,
                            result.maximumFilledLayer);
                }
            }
            cursor.advance(level);
        }
    }

    /**
     * A ROLLBACK stop queues removal of the tracked water; any other mode leaves placed water in
     * the world, cancels any pending rollback and discards the event from the saved data.
     */
    public void stop(UUID eventId, StopMode mode) {
        fillCursors.remove(eventId);
        statuses.remove(eventId);
        if (mode == StopMode.ROLLBACK) beginRollback(eventId);
        else {
            rollbackEvents.remove(eventId);
            rollbackCursors.remove(eventId);
            if (savedData != null) savedData.discard(eventId);
        }
    }

    /**
     * Returns a copy of the totals, or empty once the event has gone terminal, has stopped, or has
     * never ticked.
     */
    public Optional<FloodStatus> status(UUID eventId) {
        MutableFloodStatus status = statuses.get(eventId);
        return status == null ? Optional.empty() : Optional.of(new FloodStatus(
                status.columnsVisited, status.changedColumns, status.placedBlocks,
                status.maximumFilledLayer));
    }

    private void attach(MinecraftServer startedServer) {
        server = startedServer;
        // computeIfAbsent reuses the flood water data already stored for this server or creates
        // it.
        savedData = server.getDataStorage().computeIfAbsent(FloodWaterSavedData.TYPE);

        Set<UUID> activeFloods = new LinkedHashSet<>();
        for (EventSnapshot event : eventManager.snapshots()) {
            // Snapshots of type flood or "storm" are both handled here: ACTIVE ones get a fresh
            // fill cursor, RECOVERY ones start rollback, and all of them are kept out of the
            // orphan pass below.
            if (!event.typeId().equals(FloodEventDefinition.ID) && !event.typeId().equals("storm")) continue;
            activeFloods.add(event.instanceId());
            if (event.phase() == EventPhase.ACTIVE) {
                fillCursors.put(event.instanceId(), new FillCursor());
            } else if (event.phase() == EventPhase.RECOVERY) {
                beginRollback(event.instanceId());
            }
        }

        // Saved water from events the manager no longer knows about gets rolled back.
        for (UUID trackedEventId : List.copyOf(savedData.eventIds())) {
            if (!activeFloods.contains(trackedEventId)) beginRollback(trackedEventId);
        }
    }

    /**
     * Clears in-memory state only; the next attach rebuilds it from the event manager and the
     * saved data.
     */
    private void detach() {
        server = null;
        savedData = null;
        fillCursors.clear();
        statuses.clear();
        rollbackCursors.clear();
        rollbackEvents.clear();
    }

    /**
     * Only events with tracked blocks in the saved data enter rollback; before attach this does
     * nothing, and attach later handles RECOVERY events and saved ids itself.
     */
    private void beginRollback(UUID eventId) {
        if (savedData != null && savedData.hasEvent(eventId)) {
            rollbackEvents.add(eventId);
            rollbackCursors.putIfAbsent(eventId, new RollbackCursor());
        }
    }

    /**
     * Places at most riseBlocks water sources upward from the column's base Y and tracks each
     * placed block. It returns the count placed and the number of layers reached.
     */
    private FloodColumnResult floodColumn(ServerLevel level, EventSnapshot event, int x, int z,
                                          int riseBlocks) {
        if (!contains(event.area(), level, x, z)) return FloodColumnResult.EMPTY;
        int chunkX = Math.floorDiv(x, 16);
        int chunkZ = Math.floorDiv(z, 16);
        // floorDiv and floorMod keep negative coordinates in the right chunk: x = -3 gives chunk
        // -1 and offset 13, and -16 + 13 = -3.
        int column = Math.floorMod(z, 16) * 16 + Math.floorMod(x, 16);
        String dimensionId = dimensionId(level);
        // A base already stored for this column is reused, because re-measuring would find this
        // event's own placed sources and move the base up on every pass.
        int baseY = savedData.trackedBaseY(event.instanceId(), dimensionId, chunkX, chunkZ, column)
                .orElseGet(() -> findSurfaceWaterBaseY(level, x, z));
        // Integer.MIN_VALUE marks a column where no water source was found; columns whose top
        // layer would come within one block of getMaxY() are also skipped.
        if (baseY == Integer.MIN_VALUE || baseY + riseBlocks >= level.getMaxY() - 1) {
            return FloodColumnResult.EMPTY;
        }

        // The key includes baseY, so columns of one chunk with different base heights are tracked
        // under separate keys.
        FloodChunkKey chunkKey = new FloodChunkKey(event.instanceId(), dimensionId,
                chunkX, chunkZ, baseY);
        int placedBlocks = 0;
        int maximumFilledLayer = 0;
        for (int layer = 0; layer < riseBlocks; ++layer) {
            BlockPos position = new BlockPos(x, baseY + layer, z);
            // Each layer above the base must sit on water, so a gap in the stack ends the column.
            if (layer > 0 && !level.getFluidState(position.below()).is(Fluids.WATER)) break;
            // Water already present is neither replaced nor tracked, so rollback later leaves it
            // alone.
            if (level.getFluidState(position).is(Fluids.WATER)) continue;
            if (!level.getBlockState(position).canBeReplaced(Fluids.WATER)) break;
            // A refused placement also ends the column, since higher layers would fail the
            // water-below check anyway.
            if (!level.setBlockAndUpdate(position, Blocks.WATER.defaultBlockState())) break;

            // Layer-major bit layout: layer 2 in column 37 is bit 2 * COLUMNS_PER_CHUNK + 37, and
            // rollback splits it back with division and remainder.
            int bitIndex = layer * FloodWaterSavedData.COLUMNS_PER_CHUNK + column;
            savedData.track(chunkKey, bitIndex);
            ++placedBlocks;
            // Counts layers, not Y: placing at layers 0 through 2 gives 3.
            maximumFilledLayer = layer + 1;
        }
        return new FloodColumnResult(placedBlocks, maximumFilledLayer);
    }

    /**
     * Scans down from the highest block at (x, z), which is the WORLD_SURFACE height minus one,
     * through at most 65 blocks and never below the world minimum. It returns the Y just above the
     * first water source it finds and passes over flowing water. With the surface block at 70, the
     * scan covers 70 down to 6.
     */
    private static int findSurfaceWaterBaseY(ServerLevel level, int x, int z) {
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int minimumY = Math.max(level.getMinY(), surfaceY - 64);
        for (int y = surfaceY; y >= minimumY; --y) {
            BlockPos position = new BlockPos(x, y, z);
            if (level.getFluidState(position).is(Fluids.WATER)
                    && level.getFluidState(position).isSource()) {
                return y + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Ignores ticks of any server other than the attached one.
     */
    private void processRollbacks(MinecraftServer tickingServer) {
        if (server != tickingServer || savedData == null || rollbackEvents.isEmpty()) return;
        // Iterates a copy because processRollback can remove the event from rollbackEvents through
        // finishRollback while the loop is running.
        for (UUID eventId : List.copyOf(rollbackEvents)) processRollback(eventId);
    }

    /**
     * Clears tracked water for one event, spending at most FLOOD_ROLLBACK_BLOCKS_PER_TICK blocks
     * and ROLLBACK_CHUNKS_PER_TICK keys per call; each event in rollback gets its own budget every
     * tick.
     */
    private void processRollback(UUID eventId) {
        RollbackCursor cursor = rollbackCursors.computeIfAbsent(eventId,
                ignored -> new RollbackCursor());
        // The key list is re-read and re-sorted once it is exhausted, so keys skipped because
        // their chunk or dimension was unavailable are retried on a later pass.
        if (cursor.keys.isEmpty() || cursor.keyIndex >= cursor.keys.size())
            cursor.refresh(savedData.keys(eventId));
        if (cursor.keys.isEmpty()) {
            finishRollback(eventId);
            return;
        }

        int processedBlocks = 0;
        int inspectedChunks = 0;
        while (processedBlocks < AtmosphericSafetyModel.FLOOD_ROLLBACK_BLOCKS_PER_TICK
                && inspectedChunks < ROLLBACK_CHUNKS_PER_TICK
                && cursor.keyIndex < cursor.keys.size()) {
            // The index moves past a key before its bits are cleared, so if the block budget runs
            // out inside a key, its remaining bits wait until the list is refreshed.
            FloodChunkKey key = cursor.keys.get(cursor.keyIndex++);
            ++inspectedChunks;
            ServerLevel level = findLevel(key.dimensionId());
            if (level == null) continue; // Persisted edits survive until their world can be restored.
            if (level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ()) == null) {
                // Never force-load a chunk just to remove water.
                continue;
            }

            long[] bits = savedData.bits(key);
            while (bits != null && processedBlocks < AtmosphericSafetyModel.FLOOD_ROLLBACK_BLOCKS_PER_TICK) {
                // Layer is the major part of the index, so taking the highest bit removes the
                // topmost tracked layer of the chunk before lower ones.
                int bitIndex = highestSetBit(bits);
                if (bitIndex < 0) break;
                int layer = bitIndex / FloodWaterSavedData.COLUMNS_PER_CHUNK;
                int column = bitIndex % FloodWaterSavedData.COLUMNS_PER_CHUNK;
                BlockPos position = new BlockPos(key.chunkX() * 16 + column % 16,
                        key.baseY() + layer, key.chunkZ() * 16 + column / 16);
                // Only blocks that are still water become air; a block changed since placement is
                // left as it is, but its bit is cleared either way.
                if (level.getFluidState(position).is(Fluids.WATER)) {
                    // Update clients without dropping items.
                    level.setBlock(position, Blocks.AIR.defaultBlockState(), 34);
                }
                savedData.clear(key, bitIndex);
                ++processedBlocks;
                // Re-read after each clear so the next highest bit reflects the update; a null
                // result ends the inner loop for this key.
                bits = savedData.bits(key);
            }
        }

        // Finishes only once the saved data no longer lists the event; otherwise the cursor
        // position carries over to the next tick.
        if (!savedData.hasEvent(eventId)) finishRollback(eventId);
    }

    private void finishRollback(UUID eventId) {
        rollbackEvents.remove(eventId);
        rollbackCursors.remove(eventId);
    }

    /**
     * Linear match on the dimension identifier string; it returns null when no level has that
     * identifier, and processRollback then skips the key.
     */
    private ServerLevel findLevel(String wantedDimensionId) {
        for (ServerLevel level : server.getAllLevels()) {
            if (dimensionId(level).equals(wantedDimensionId)) return level;
        }
        return null;
    }

    /**
     * Scans words from the last one down: a word 1 holding only bit 5 has 58 leading zeros, giving
     * 1 * 64 + 63 - 58 = 69, and an all-zero array gives -1.
     */
    private static int highestSetBit(long[] bits) {
        for (int word = bits.length - 1; word >= 0; --word) {
            if (bits[word] != 0L) {
                return word * 64 + 63 - Long.numberOfLeadingZeros(bits[word]);
            }
        }
        return -1;
    }

    /**
     * Returns the chunks ready to send to clients, ordered so chunks near players come first. For
     * each player, the chunk they stand in and the rings out to radius 4 are taken from the
     * numerically sorted remaining set, and the other chunks follow in ascending packed order. A
     * chunk near two players appears once, at its first position.
     */
    private static List<Long> loadedChunks(ServerLevel level) {
        Set<Long> remaining = new TreeSet<>();
        level.getChunkSource().chunkMap.forEachReadyToSendChunk(chunk -> remaining.add(chunk.getPos().pack()));
        Set<Long> prioritized = new LinkedHashSet<>();
        level.players().forEach(player -> prioritizeAround(player.chunkPosition(), remaining, prioritized));
        prioritized.addAll(remaining);
        return List.copyOf(prioritized);
    }

    /**
     * Visits a 9 by 9 square ring by ring: ring r covers its top and bottom rows in full (2r + 1
     * each) and its side columns without corners (2r - 1 each), 8r chunks, 81 positions in all.
     */
    private static void prioritizeAround(ChunkPos center, Set<Long> remaining,
                                         Set<Long> prioritized) {
        prioritize(center.x(), center.z(), remaining, prioritized);
        for (int radius = 1; radius <= 4; ++radius) {
            for (int offset = -radius; offset <= radius; ++offset) {
                prioritize(center.x() + offset, center.z() - radius, remaining, prioritized);
                prioritize(center.x() + offset, center.z() + radius, remaining, prioritized);
                if (offset > -radius && offset < radius) {
                    prioritize(center.x() - radius, center.z() + offset, remaining, prioritized);
                    prioritize(center.x() + radius, center.z() + offset, remaining, prioritized);
                }
            }
        }
    }

    /**
     * Moves a chunk only if it is in the ready set and not already claimed, so unloaded positions
     * and repeats are ignored.
     */
    private static void prioritize(int chunkX, int chunkZ, Set<Long> remaining, Set<Long> prioritized) {
        long packed = new ChunkPos(chunkX, chunkZ).pack();
        if (remaining.remove(packed)) prioritized.add(packed);
    }

    /**
     * Region bounds are inclusive, and Radius compares squared distances, so radius 10 around (0,
     * 0) includes (6, 8) because 36 + 64 = 100. Flood columns are passed as their block corner,
     * not the block centre.
     */
    private static boolean contains(EventArea area, ServerLevel level, double x, double z) {
        String dimensionId = dimensionId(level);
        return switch (area) {
            case EventArea.Global ignored -> true;
            case EventArea.Dimension dimension -> dimension.dimensionId().equals(dimensionId);
            case EventArea.Region region ->
                    region.dimensionId().equals(dimensionId) && x >= region.minX()
                            && x <= region.maxX() && z >= region.minZ() && z <= region.maxZ();
            case EventArea.Radius radius -> {
                double dx = x - radius.centerX();
                double dz = z - radius.centerZ();
                yield radius.dimensionId().equals(dimensionId)
                        && dx * dx + dz * dz <= radius.radius() * radius.radius();
            }
        };
    }

    /**
     * Identifier string used both to match event areas and as the dimension part of saved keys.
     */
    private static String dimensionId(Level level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Position in a snapshot of loaded chunks: chunkIndex selects the chunk and columnIndex walks
     * its columns. advance wraps columns into the next chunk and, after the last chunk, takes a
     * fresh snapshot so newly loaded chunks are included.
     */
    private static final class FillCursor {
        private List<Long> chunks = List.of();
        private int chunkIndex;
        private int columnIndex;

        private void refresh(ServerLevel level) {
            chunks = FloodService.loadedChunks(level);
            chunkIndex = 0;
            columnIndex = 0;
        }

        private void advance(ServerLevel level) {
            if (++columnIndex < FloodWaterSavedData.COLUMNS_PER_CHUNK) return;
            columnIndex = 0;
            if (++chunkIndex >= chunks.size()) refresh(level);
        }
    }

    /**
     * Sorted copy of one event's saved keys with a read position; sorting by dimension, then chunk
     * X, then chunk Z groups keys of the same chunk together, whatever their baseY.
     */
    private static final class RollbackCursor {
        private List<FloodChunkKey> keys = List.of();
        private int keyIndex;

        private void refresh(List<FloodChunkKey> newKeys) {
            keys = newKeys.stream().sorted(Comparator.comparing(FloodChunkKey::dimensionId)
                    .thenComparingInt(FloodChunkKey::chunkX)
                    .thenComparingInt(FloodChunkKey::chunkZ)).toList();
            keyIndex = 0;
        }
    }

    /**
     * Per-event running totals; maximumFilledLayer is the largest layer count reached by any
     * single column call.
     */
    private static final class MutableFloodStatus {
        private long columnsVisited;
        private long changedColumns;
        private long placedBlocks;
        private int maximumFilledLayer;
    }

    /**
     * Immutable copy handed out by status().
     */
    public record FloodStatus(long columnsVisited, long changedColumns, long placedBlocks,
                              int maximumFilledLayer) { }

    private record FloodColumnResult(int placedBlocks, int maximumFilledLayer) {
        /**
         * Shared result for columns skipped before any block is placed.
         */
        private static final FloodColumnResult EMPTY = new FloodColumnResult(0, 0);
    }
}
