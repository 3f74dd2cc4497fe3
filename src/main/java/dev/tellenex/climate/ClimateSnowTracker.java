/*
 * Keeps a persistent set of snow block positions, keyed by dimension id and packed position, and
 * gradually drops those whose block is no longer snow. attach loads the set from saved server data
 * and queues every entry. track and untrack edit the set and mark it dirty, and processValidation
 * checks a bounded number of queued entries per call. flush writes the set back only when dirty,
 * and detach flushes and then clears all state.
 */
package dev.tellenex.climate;

import dev.tellenex.climate.persistence.ClimateSnowSavedData;
import dev.tellenex.climate.persistence.TrackedSnowEntry;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class ClimateSnowTracker {

    /**
     * Once this many entries are tracked, track silently ignores new positions.
     */
    private static final int MAX_TRACKED_SNOW_BLOCKS = 100_000;

    /**
     * Insertion-ordered set that is the source of truth; the queue may still hold untracked
     * entries, which processValidation skips.
     */
    private final Set<TrackedSnowEntry> trackedSnow = new LinkedHashSet<>();
    private final ArrayDeque<TrackedSnowEntry> validationQueue = new ArrayDeque<>();

    private ClimateSnowSavedData savedData;
    /**
     * Dirty flag, true when the set differs from what was last written to saved data.
     */
    private boolean changed;


    public void attach(MinecraftServer server) {
        savedData = server.getDataStorage()
                .computeIfAbsent(ClimateSnowSavedData.TYPE);
        trackedSnow.clear();
        trackedSnow.addAll(savedData.trackedSnow());
        validationQueue.clear();
        validationQueue.addAll(trackedSnow);
        changed = false;
    }

    public void detach() {
        // Flushing must happen before savedData is cleared, or pending changes would be lost.
        flush();
        savedData = null;
        trackedSnow.clear();
        validationQueue.clear();
        changed = false;
    }

    public void track(ServerLevel level, BlockPos position) {
        if (trackedSnow.size() >= MAX_TRACKED_SNOW_BLOCKS) {
            return;
        }

        TrackedSnowEntry entry = entry(level, position);
        // add returns false for an already tracked position, so a duplicate is neither queued
        // twice nor marks the set dirty.
        if (trackedSnow.add(entry)) {
            validationQueue.addLast(entry);
            changed = true;
        }
    }

    public void untrack(ServerLevel level, BlockPos position) {
        untrack(entry(level, position));
    }

    public boolean isTracked(Level level, BlockPos position) {
        return trackedSnow.contains(entry(level, position));
    }


    public void processValidation(MinecraftServer server, int budget) {
        // Every dequeued entry counts toward the budget, including skipped and requeued ones, so
        // at most budget entries are examined per call.
        for (int processed = 0; processed < budget && !validationQueue.isEmpty(); processed++) {
            TrackedSnowEntry entry = validationQueue.removeFirst();
            if (!trackedSnow.contains(entry)) {
                continue;
            }

            ServerLevel level = findLevel(server, entry.dimensionId());
            BlockPos position = BlockPos.of(entry.blockPosition());
            // Entries in an unknown dimension or an unloaded chunk are kept and moved to the back
            // of the queue rather than dropped.
            if (level == null || !level.isLoaded(position)) {
                validationQueue.addLast(entry);
                continue;
            }

            // Both full snow blocks and snow layers count as snow; any other block removes the
            // entry.
            if (level.getBlockState(position).is(Blocks.SNOW_BLOCK)
                    || level.getBlockState(position).is(Blocks.SNOW)) {
                validationQueue.addLast(entry);
            } else {
                untrack(entry);
            }
        }
    }

    public void flush() {
        // Without attached saved data, changes stay in memory and the flag stays set.
        if (changed && savedData != null) {
            savedData.replaceTrackedSnow(trackedSnow);
            changed = false;
        }
    }


    private void untrack(TrackedSnowEntry entry) {
        if (trackedSnow.remove(entry)) {
            changed = true;
        }
    }

    private static ServerLevel findLevel(MinecraftServer server, String dimensionId) {
        // Linear scan over all server levels comparing dimension identifier strings; returns null
        // when none matches.
        for (ServerLevel level : server.getAllLevels()) {
            if (dimensionId(level).equals(dimensionId)) {
                return level;
            }
        }
        return null;
    }

    private static TrackedSnowEntry entry(Level level, BlockPos position) {
        // The key pairs the dimension identifier with BlockPos.asLong, so the same coordinates in
        // two dimensions are separate entries.
        return new TrackedSnowEntry(dimensionId(level), position.asLong());
    }

    private static String dimensionId(Level level) {
        return level.dimension().identifier().toString();
    }
}
