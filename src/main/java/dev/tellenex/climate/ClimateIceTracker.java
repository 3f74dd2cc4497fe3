/*
 * Tracks placed ice positions, each stored as a dimension id plus a packed block position, in a
 * set that is mirrored into world saved data. A FIFO queue holds the same entries and is walked
 * round-robin by processThaw, which turns ice into water once its ambient temperature is above 0
 * °C. meltAroundHeatSource melts ice at random inside a heat zone. attach must run before use: it
 * loads the saved set and publishes the tracker statically, so preventsVanillaMelt can report
 * tracked ice. detach saves any changes and clears state.
 */
package dev.tellenex.climate;

import dev.tellenex.climate.persistence.ClimateIceSavedData;
import dev.tellenex.climate.persistence.TrackedIceEntry;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Server-side, persisted tracking of ice that thaws once the ambient temperature rises above freezing. */
public final class ClimateIceTracker {
	/**
	 * Once this cap is reached, track ignores new positions without any error.
	 */
	private static final int MAX_TRACKED_ICE = 100_000;
	/**
	 * This is read by the static preventsVanillaMelt without locking. volatile makes the reference
	 * set by attach visible to other threads.
	 */
	private static volatile ClimateIceTracker activeTracker;

	private final Set<TrackedIceEntry> trackedIce = new LinkedHashSet<>();
	/**
	 * The queue can still hold entries already removed from the set. processThaw drops those when
	 * it reaches them.
	 */
	private final ArrayDeque<TrackedIceEntry> thawQueue = new ArrayDeque<>();
	private ClimateIceSavedData savedData;
	/**
	 * This dirty flag means the set differs from savedData; flush clears it after writing.
	 */
	private boolean changed;

	public void attach(MinecraftServer server) {
		if (activeTracker != null) {
			throw new IllegalStateException("Climate ice tracker is already attached");
		}
		savedData = server.getDataStorage().computeIfAbsent(ClimateIceSavedData.TYPE);
		trackedIce.clear();
		trackedIce.addAll(savedData.trackedIce());
		thawQueue.clear();
		// The initial check order follows the saved order of the set.
		thawQueue.addAll(trackedIce);
		changed = false;
		activeTracker = this;
	}

	public void detach() {
		flush();
		// Another tracker attached after this one is not unpublished.
		if (activeTracker == this) activeTracker = null;
		savedData = null;
		trackedIce.clear();
		thawQueue.clear();
		changed = false;
	}

	public void track(ServerLevel level, BlockPos position) {
		if (trackedIce.size() >= MAX_TRACKED_ICE) return;
		TrackedIceEntry entry = entry(level, position);
		if (trackedIce.add(entry)) {
			thawQueue.addLast(entry);
			changed = true;
		}
	}

	public void processThaw(
			MinecraftServer server,
			WorldTemperatureService temperature,
			int budget
	) {
		// The budget counts every entry taken from the queue, including re-queued and stale ones.
		for (int processed = 0; processed < budget && !thawQueue.isEmpty(); processed++) {
			TrackedIceEntry entry = thawQueue.removeFirst();
			// An entry untracked elsewhere, for example by meltAroundHeatSource, is dropped here
			// instead of being re-queued.
			if (!trackedIce.contains(entry)) continue;

			ServerLevel level = findLevel(server, entry.dimensionId());
			BlockPos position = BlockPos.of(entry.blockPosition());
			// Entries for a missing level or unloaded chunk go back to the tail and are retried on
			// later passes.
			if (level == null || !level.isLoaded(position)) {
				thawQueue.addLast(entry);
				continue;
			}
			// If the block is no longer ice, the record is simply forgotten.
			if (!level.getBlockState(position).is(Blocks.ICE)) {
				untrack(entry);
				continue;
			}
			double ambient = temperature.hazardAmbientTemperatureCelsius(level, position);
			// At or below 0 °C the ice stays and is re-checked later.
			if (ambient <= 0.0D) {
				thawQueue.addLast(entry);
				continue;
			}
			level.setBlockAndUpdate(position, Blocks.WATER.defaultBlockState());
			untrack(entry);
		}
	}

	public void meltAroundHeatSource(
			IceHeatZone zone,
			WorldTemperatureService temperature,
			RandomSource random,
			int columnSamples,
			int maximumMeltedBlocks
	) {
		ServerLevel level = zone.level();
		BlockPos center = zone.center();
		int radius = zone.radius();
		int melted = 0;
		for (int sample = 0; sample < columnSamples && melted < maximumMeltedBlocks; sample++) {
			// Offsets are uniform in [-radius, radius]; for example, radius 3 uses nextInt(7) - 3.
			// Columns outside the horizontal circle are rejected, and each accepted column is
			// scanned top to bottom within the sphere.
			int xOffset = random.nextInt(radius * 2 + 1) - radius;
			int zOffset = random.nextInt(radius * 2 + 1) - radius;
			if (xOffset * xOffset + zOffset * zOffset > radius * radius) continue;
			for (int yOffset = radius; yOffset >= -radius && melted < maximumMeltedBlocks; yOffset--) {
				BlockPos position = center.offset(xOffset, yOffset, zOffset);
				if (xOffset * xOffset + yOffset * yOffset + zOffset * zOffset > radius * radius
						|| !level.isLoaded(position)) {
					continue;
				}
				double ambient = temperature.hazardAmbientTemperatureCelsius(level, position);
				// Only blocks the zone protects at their ambient temperature are melted, and only
				// when the block change succeeds. Untracking an untracked position has no effect.
				if (zone.protects(position, ambient)
						&& level.getBlockState(position).is(Blocks.ICE)
						&& level.setBlockAndUpdate(position, Blocks.WATER.defaultBlockState())) {
					untrack(entry(level, position));
					melted++;
				}
			}
		}
	}

	public void flush() {
		if (changed && savedData != null) {
			// The saved list is replaced as a whole rather than patched.
			savedData.replaceTrackedIce(trackedIce);
			changed = false;
		}
	}

	public static boolean preventsVanillaMelt(Level level, BlockPos position) {
		ClimateIceTracker tracker = activeTracker;
		return tracker != null && tracker.trackedIce.contains(entry(level, position));
	}

	private void untrack(TrackedIceEntry entry) {
		if (trackedIce.remove(entry)) changed = true;
	}

	private static ServerLevel findLevel(MinecraftServer server, String dimensionId) {
		for (ServerLevel level : server.getAllLevels()) {
			if (dimensionId(level).equals(dimensionId)) return level;
		}
		return null;
	}

	private static TrackedIceEntry entry(Level level, BlockPos position) {
		return new TrackedIceEntry(dimensionId(level), position.asLong());
	}

	private static String dimensionId(Level level) {
		return level.dimension().identifier().toString();
	}
}
