/*
 * Drives earthquakes on a Fabric server, carving cracks into terrain, shaking living entities and
 * restoring carved blocks on request. attach binds to the started server and its saved block
 * records, resumes pending rollbacks and drops records of events that are no longer known. The
 * event system calls tick for each event: while ACTIVE it carves cracks around players at the
 * crack interval, and at each pulse interval it pushes, slows and damages entities in the area,
 * always in the overworld. Every carved block is recorded with its original state before it
 * becomes air, so a ROLLBACK stop can restore the blocks in bounded batches on later server ticks.
 */
package dev.tellenex.disasters;

import dev.tellenex.disasters.persistence.EarthquakeBlockEntry;
import dev.tellenex.disasters.persistence.EarthquakeSavedData;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class EarthquakeService {
	/**
	 * A pulse prunes entities that no pulse has touched for more than this many ticks from the
	 * damage timers.
	 */
	private static final int TIMER_RETENTION_TICKS = 600;
	/**
	 * Squared so distances compare without a square root; columns within 8 blocks horizontally of
	 * any player are not carved.
	 */
	private static final int MINIMUM_CRACK_DISTANCE_SQUARED = 8 * 8;
	/**
	 * Each attempt picks a fresh anchor player, angle and distance, and the first attempt that
	 * carves a block ends the crack.
	 */
	private static final int CRACK_PLACEMENT_ATTEMPTS = 8;
	/**
	 * A position counts as underground when the heightmap top is at least this far above it, and
	 * floor searches stay this far below the surface.
	 */
	private static final int UNDERGROUND_SURFACE_CLEARANCE = 8;
	private static final int UNDERGROUND_FLOOR_SEARCH_ABOVE = 3;
	private static final int UNDERGROUND_FLOOR_SEARCH_BELOW = 12;

	/**
	 * Caps entries examined per tick even when most are skipped, so a large backlog in unloaded
	 * chunks cannot make one tick unbounded.
	 */
	private static final int ROLLBACK_INSPECTIONS_PER_TICK = 64 * 64;

	private final EventManager eventManager;

	// Local runtime state stays scoped to the active server instance.
	private MinecraftServer server;
	/**
	 * Null while detached; holds each event's carved-block records and the set of events awaiting
	 * rollback.
	 */
	private EarthquakeSavedData savedData;
	/**
	 * The last pulse tick and the last crack tick are kept per event id.
	 */
	private final Map<UUID, Long> lastPulseTicks = new LinkedHashMap<>();
	private final Map<UUID, Long> lastCrackTicks = new LinkedHashMap<>();
	/**
	 * Keyed by entity id, not event id; pruneTimers keeps it bounded through touchedEntityTicks.
	 */
	private final Map<UUID, Long> lastDamageTicks = new LinkedHashMap<>();
	private final Map<UUID, MutableCrackStatus> crackStatuses = new LinkedHashMap<>();
	/**
	 * Last pulse tick at which each entity was affected.
	 */
	private final Map<UUID, Long> touchedEntityTicks = new LinkedHashMap<>();
	/**
	 * rollbackEvents lists events being restored, and each event's cursor keeps its batch progress
	 * across ticks.
	 */
	private final Map<UUID, RollbackCursor> rollbackCursors = new LinkedHashMap<>();
	private final Set<UUID> rollbackEvents = new LinkedHashSet<>();
	private final RandomSource random = RandomSource.create();

	public EarthquakeService(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * Rollbacks advance on every server tick independently of event ticks; detach runs only when
	 * the stopped server is the one attached.
	 */
	public void registerCallbacks() {
		ServerLifecycleEvents.SERVER_STARTED.register(this::attach);
		ServerTickEvents.END_SERVER_TICK.register(this::processRollbacks);
		ServerLifecycleEvents.SERVER_STOPPED.register(stoppedServer -> {
			if (server == stoppedServer) {
				detach();
			}
		});
	}

	public void phaseChanged(EventSnapshot event) {
		// Discarding the records on a terminal phase means those blocks can no longer be rolled
		// back.
		if (event.phase().isTerminal()) {
			clearRuntimeState(event.instanceId());
			crackStatuses.remove(event.instanceId());

			if (savedData != null) {
				savedData.discard(event.instanceId());
			}
		}
	}

	/**
	 * Phases with an intensity of at most 0.01, including SCHEDULED, do nothing; cracks use their
	 * own timer and are checked before the pulse gate.
	 */
	public void tick(EventSnapshot event, long gameTick) {
		if (server == null || event.phase().isTerminal()) {
			return;
		}

		double intensity = EarthquakeModel.visualIntensity(event, gameTick);
		if (intensity <= 0.01) {
			return;
		}

		if (event.phase() == EventPhase.ACTIVE) {
			tryCreateCracks(server.overworld(), event, intensity, gameTick);
		}

		int interval = EarthquakeModel.pulseIntervalTicks(intensity);
		// With no earlier pulse the default makes the gap equal the interval, so the first pulse
		// fires at once; e.g. interval 50 after a pulse at 1000 means the next comes at 1050 or
		// later.
		long previousPulse = lastPulseTicks.getOrDefault(event.instanceId(), gameTick - interval);

		if (gameTick - previousPulse < interval) {
			return;
		}

		lastPulseTicks.put(event.instanceId(), gameTick);
		applyPulse(server.overworld(), event, intensity, gameTick);
		// Stale entity timers are pruned only on pulse ticks.
		pruneTimers(gameTick);
	}

	/**
	 * Crack statistics disappear at once; records are kept for rollback only when there is
	 * something to restore, and are otherwise discarded.
	 */
	public void stop(UUID eventId, StopMode mode) {
		clearRuntimeState(eventId);
		crackStatuses.remove(eventId);

		if (savedData == null) {
			return;
		}

		if (mode == StopMode.ROLLBACK && savedData.hasEntries(eventId)) {
			savedData.markRollback(eventId);
			beginRollback(eventId);
		} else {
			savedData.discard(eventId);
		}
	}

	/**
	 * Pending rollbacks resume before stale records are dropped, and the check also spares
	 * rollback events so their records survive.
	 */
	private void attach(MinecraftServer startedServer) {
		server = startedServer;
		this.savedData = server.getDataStorage().computeIfAbsent(EarthquakeSavedData.TYPE);

		var activeEarthquakes = new LinkedHashSet<UUID>();
		for (EventSnapshot event : eventManager.snapshots()) {
			// Matches earthquake snapshots in any phase, so a terminal one still keeps its records
			// here.
			if (event.typeId().equals("earthquake")) {
				activeEarthquakes.add(event.instanceId());
			}
		}

		for (UUID eventId : savedData.rollbackEvents()) {
			beginRollback(eventId);
		}

		// Iterates a copy because discard changes the set of event ids.
		for (UUID eventId : List.copyOf(savedData.eventIds())) {
			if (!activeEarthquakes.contains(eventId) && !savedData.rollbackEvents().contains(eventId)) {
				savedData.discard(eventId);
			}
		}
	}

	/**
	 * Only the reference to the saved data is dropped; a later attach rebuilds rollback state from
	 * its rollback set.
	 */
	private void detach() {
		server = null;
		savedData = null;
		lastPulseTicks.clear();
		lastCrackTicks.clear();
		lastDamageTicks.clear();
		crackStatuses.clear();
		touchedEntityTicks.clear();
		rollbackCursors.clear();
		rollbackEvents.clear();
	}

	/**
	 * Per-entity damage timers are left alone and expire through pruneTimers.
	 */
	private void clearRuntimeState(UUID eventId) {
		lastPulseTicks.remove(eventId);
		lastCrackTicks.remove(eventId);
	}

	private void tryCreateCracks(ServerLevel level, EventSnapshot event, double intensity, long gameTick) {
		int interval = EarthquakeCrackModel.crackIntervalTicks(intensity);
		long previous = lastCrackTicks.getOrDefault(event.instanceId(), gameTick - interval);

		if (gameTick - previous < interval) {
			return;
		}

		// The timer advances even when no player qualifies, so an empty area waits a full interval
		// before trying again.
		lastCrackTicks.put(event.instanceId(), gameTick);

		// Only non-spectator players inside the area act as anchors; creative players count.
		var candidates = level.players().stream()
				.filter(player -> !player.isSpectator())
				.filter(player -> contains(event.area(), level, player.getX(), player.getZ()))
				.toList();

		if (candidates.isEmpty()) {
			return;
		}

		MutableCrackStatus status = crackStatuses.computeIfAbsent(event.instanceId(), ignored -> new MutableCrackStatus());
		// A wave counts only when at least one anchor exists.
		status.waves++;

		int cracks = EarthquakeCrackModel.cracksPerWave(intensity);
		for (int crack = 0; crack < cracks; crack++) {
			for (int attempt = 0; attempt < CRACK_PLACEMENT_ATTEMPTS; attempt++) {
				ServerPlayer anchor = candidates.get(random.nextInt(candidates.size()));
				double angle = random.nextDouble() * Math.PI * 2.0;
				boolean underground = isUnderground(level, anchor.blockPosition());
				// nextInt(n) gives 0..n-1, so underground cracks land 8 to 16 blocks away and
				// surface cracks 10 to 20.
				int distance = underground
						? 8 + random.nextInt(9)
						: 10 + random.nextInt(11);
				int centerX = (int) Math.floor(anchor.getX() + Math.cos(angle) * distance);
				int centerZ = (int) Math.floor(anchor.getZ() + Math.sin(angle) * distance);
				// Mixing the event id, tick, crack index and attempt index gives each attempt a
				// different shape, reproducible for the same inputs.
				long seed = event.instanceId().getMostSignificantBits()
						^ event.instanceId().getLeastSignificantBits()
						^ gameTick
						^ ((long) crack << 48)
						^ ((long) attempt << 56);

				status.attemptedCracks++;
				// The anchor's Y matters only to the underground floor search.
				CrackResult result = carveCrack(level, event, centerX, anchor.getBlockY(), centerZ, seed, intensity, underground);
				if (result.carvedBlocks() > 0) {
					status.successfulCracks++;
					status.carvedBlocks += result.carvedBlocks();
					if (underground) {
						status.undergroundCracks++;
					} else {
						status.surfaceCracks++;
					}
					showCrackImpact(level, result.effectPosition(), underground);
					break;
				}
			}
		}
	}

	/**
	 * Each offset column is skipped if it lies outside the area, is in an unloaded chunk or is too
	 * close to a player; it is carved from its start height downward for up to offset.depth blocks
	 * and stops at the first block that fails a check. A column whose top block fails carves
	 * nothing, so every carved column also sets effectPosition.
	 */
	private CrackResult carveCrack(ServerLevel level, EventSnapshot event, int centerX, int anchorY, int centerZ, long seed,
			double intensity, boolean underground) {
		int carvedBlocks = 0;
		BlockPos effectPosition = null;
		List<EarthquakeCrackModel.CrackOffset> offsets = underground
				? EarthquakeCrackModel.generateUnderground(seed, intensity)
				: EarthquakeCrackModel.generate(seed, intensity);

		for (EarthquakeCrackModel.CrackOffset offset : offsets) {
			int x = centerX + offset.x();
			int z = centerZ + offset.z();

			if (!contains(event.area(), level, x, z)
					|| !level.hasChunkAt(new BlockPos(x, level.getSeaLevel(), z))
					|| isTooCloseToPlayer(level, x, z)) {
				continue;
			}

			int surfaceY = underground
					? findUndergroundFloorY(level, x, z, anchorY)
					: findSurfaceCrackY(level, x, z);
			if (surfaceY == Integer.MIN_VALUE) {
				continue;
			}

			for (int depth = 0; depth < offset.depth(); depth++) {
				BlockPos position = new BlockPos(x, surfaceY - depth, z);
				BlockState state = level.getBlockState(position);
				// The top block of a surface crack must be one of the surface start blocks; deeper
				// blocks, and every block of an underground crack, accept the wider natural set.
				boolean canBreak = depth == 0 && !underground ? isSurfaceCrackStartBlock(state) : isNaturalCrackBlock(state);
				if (!canBreak) {
					break;
				}

				if (!state.getFluidState().isEmpty()
						|| level.getBlockEntity(position) != null
						|| !savedData.track(event.instanceId(), dimensionId(level), position, state)) {
					break;
				}

				// Flag 34 is the client-update flag plus drop suppression, without neighbour
				// updates.
				level.setBlock(position, Blocks.AIR.defaultBlockState(), 34);
				carvedBlocks++;
				if (depth == 0) {
					showCrackDust(level, position, state, underground);
					// Keeps the first top block carved as the place for the impact sound.
					effectPosition = effectPosition == null ? position : effectPosition;
				}
			}
		}

		return new CrackResult(carvedBlocks, effectPosition);
	}

	/**
	 * The heightmap gives the first free Y above the top motion-blocking non-leaf block, so minus
	 * one is that block; Integer.MIN_VALUE marks an unusable column.
	 */
	private static int findSurfaceCrackY(ServerLevel level, int x, int z) {
		int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		BlockPos position = new BlockPos(x, surfaceY, z);
		return isSurfaceCrackStartBlock(level.getBlockState(position)) ? surfaceY : Integer.MIN_VALUE;
	}

	/**
	 * Searches downward from min(anchor + 3, surface - 8) to max(world bottom, anchor - 12) for a
	 * natural, fluid-free block with air above it; e.g. anchor 30 and surface 70 search Y 33 down
	 * to 18, and the range is empty when the maximum falls below the minimum.
	 */
	private static int findUndergroundFloorY(ServerLevel level, int x, int z, int anchorY) {
		int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		int maximumY = Math.min(anchorY + UNDERGROUND_FLOOR_SEARCH_ABOVE, surfaceY - UNDERGROUND_SURFACE_CLEARANCE);
		int minimumY = Math.max(level.getMinY(), anchorY - UNDERGROUND_FLOOR_SEARCH_BELOW);

		for (int y = maximumY; y >= minimumY; y--) {
			BlockPos floor = new BlockPos(x, y, z);
			BlockState state = level.getBlockState(floor);
			BlockState above = level.getBlockState(floor.above());
			if (isNaturalCrackBlock(state) && state.getFluidState().isEmpty()
					&& above.isAir() && level.getBlockEntity(floor) == null) {
				return y;
			}
		}

		return Integer.MIN_VALUE;
	}

	private static boolean isSurfaceCrackStartBlock(BlockState state) {
		return state.is(Blocks.GRASS_BLOCK)
				|| state.is(Blocks.PODZOL)
				|| state.is(Blocks.MYCELIUM)
				|| state.is(Blocks.SAND)
				|| state.is(Blocks.RED_SAND);
	}

	private static boolean isNaturalCrackBlock(BlockState state) {
		return state.is(BlockTags.DIRT)
				|| state.is(Blocks.GRASS_BLOCK)
				|| state.is(Blocks.PODZOL)
				|| state.is(Blocks.MYCELIUM)
				|| state.is(BlockTags.BASE_STONE_OVERWORLD)
				|| state.is(BlockTags.SNOW)
				|| state.is(Blocks.SAND)
				|| state.is(Blocks.RED_SAND)
				|| state.is(Blocks.SANDSTONE)
				|| state.is(Blocks.RED_SANDSTONE)
				|| state.is(Blocks.GRAVEL)
				|| state.is(Blocks.CLAY)
				|| state.is(Blocks.MUD)
				|| state.is(Blocks.TERRACOTTA);
	}

	/**
	 * Underground cracks use twice the particles and a taller vertical spread.
	 */
	private static void showCrackDust(ServerLevel level, BlockPos position, BlockState originalState, boolean underground) {
		level.sendParticles(
				new BlockParticleOption(ParticleTypes.FALLING_DUST, originalState),
				true,
				true,
				position.getX() + 0.5,
				position.getY() + 1.0,
				position.getZ() + 0.5,
				underground ? 8 : 4,
				0.38,
				underground ? 0.65 : 0.35,
				0.38,
				0.035
		);
		level.sendParticles(
				ParticleTypes.POOF,
				true,
				true,
				position.getX() + 0.5,
				position.getY() + 0.8,
				position.getZ() + 0.5,
				underground ? 4 : 2,
				0.3,
				0.25,
				0.3,
				0.015
		);
	}

	private static void showCrackImpact(ServerLevel level, BlockPos position, boolean underground) {
		if (position == null) {
			return;
		}

		// A null player sends the sound to everyone nearby; underground impacts are louder and
		// deeper.
		level.playSound(
				null,
				position,
				SoundEvents.GENERIC_EXPLODE.value(),
				SoundSource.BLOCKS,
				underground ? 2.8F : 1.8F,
				underground ? 0.38F : 0.52F
		);
	}

	/**
	 * Returns a copy of the counters, empty once the event stops, reaches a terminal phase or the
	 * server detaches.
	 */
	public Optional<CrackStatus> status(UUID eventId) {
		MutableCrackStatus status = crackStatuses.get(eventId);
		return status == null
				? Optional.empty()
				: Optional.of(new CrackStatus(
				status.waves,
				status.attemptedCracks,
				status.successfulCracks,
				status.surfaceCracks,
				status.undergroundCracks,
				status.carvedBlocks
		));
	}

	/**
	 * Checks every player in the level, spectators and creative players included, unlike the
	 * anchor choice.
	 */
	private static boolean isTooCloseToPlayer(ServerLevel level, int x, int z) {
		for (ServerPlayer player : level.players()) {
			double dx = player.getX() - x;
			double dz = player.getZ() - z;
			if (dx * dx + dz * dz < MINIMUM_CRACK_DISTANCE_SQUARED) {
				return true;
			}
		}

		return false;
	}

	private void beginRollback(UUID eventId) {
		if (savedData == null || !savedData.hasEntries(eventId)) {
			return;
		}

		rollbackEvents.add(eventId);
		// putIfAbsent keeps an existing cursor's progress when a rollback is requested again.
		rollbackCursors.putIfAbsent(eventId, new RollbackCursor());
	}

	private void processRollbacks(MinecraftServer tickingServer) {
		if (server != tickingServer || savedData == null || rollbackEvents.isEmpty()) {
			return;
		}

		// Iterates a copy because finishRollback removes events from the set.
		for (UUID eventId : List.copyOf(rollbackEvents)) {
			processRollback(eventId);
		}
	}

	/**
	 * Works from a copy of the event's entries and, each tick, stops after the per-tick restore
	 * limit or 4096 inspections. Entries whose dimension or chunk is unavailable are skipped but
	 * not cleared, so the next refresh retries them and the rollback ends only when no entries
	 * remain.
	 */
	private void processRollback(UUID eventId) {
		RollbackCursor cursor = rollbackCursors.computeIfAbsent(eventId, ignored -> new RollbackCursor());
		// Also covers the first call, when the cursor starts empty.
		if (cursor.entries.isEmpty() || cursor.index >= cursor.entries.size()) {
			cursor.refresh(savedData.entries(eventId));
		}
		if (cursor.entries.isEmpty()) {
			finishRollback(eventId);
			return;
		}

		int restored = 0;
		int inspected = 0;
		while (restored < AtmosphericSafetyModel.EARTHQUAKE_ROLLBACK_BLOCKS_PER_TICK && inspected < ROLLBACK_INSPECTIONS_PER_TICK
				&& cursor.index < cursor.entries.size()) {
			EarthquakeBlockEntry entry = cursor.entries.get(cursor.index++);
			inspected++;

			ServerLevel level = findLevel(entry.dimensionId());
			BlockPos position = BlockPos.of(entry.blockPosition());

			if (level == null || !level.hasChunkAt(position)) {
				continue;
			}

			// A position that is no longer air is left as it is, but its record is still cleared
			// below.
			if (level.getBlockState(position).isAir()) {
				level.setBlock(position, entry.originalState(), 34);
				restored++;
			}

			savedData.clear(entry);
		}

		// Otherwise the rollback goes on next tick, and a refresh picks up skipped entries once
		// the cursor runs out.
		if (!savedData.hasEntries(eventId)) {
			finishRollback(eventId);
		}
	}

	private void finishRollback(UUID eventId) {
		rollbackEvents.remove(eventId);
		rollbackCursors.remove(eventId);
		if (savedData != null) {
			savedData.finishRollback(eventId);
		}
	}

	/**
	 * Linear search by identifier string; null when no loaded level matches.
	 */
	private ServerLevel findLevel(String wantedDimensionId) {
		for (ServerLevel level : server.getAllLevels()) {
			if (dimensionId(level).equals(wantedDimensionId)) {
				return level;
			}
		}

		return null;
	}

	private static String dimensionId(ServerLevel level) {
		return level.dimension().identifier().toString();
	}

	private void applyPulse(ServerLevel level, EventSnapshot event, double intensity, long gameTick) {
		// Slowness lasts 12 ticks longer than the pulse gap, so it overlaps the next pulse.
		int effectDurationTicks = EarthquakeModel.pulseIntervalTicks(intensity) + 12;

		for (Entity entity : level.getAllEntities()) {
			if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
				continue;
			}

			if (!contains(event.area(), level, living.getX(), living.getZ())) {
				continue;
			}

			if (living instanceof ServerPlayer player && (player.isCreative() || player.isSpectator())) {
				continue;
			}

			boolean underground = isUnderground(level, living.blockPosition());
			// Exposure can exceed 1, so the product is clamped; e.g. 0.8 grounded underground
			// gives 1.0, while airborne gives 0.32, which skips slowness.
			double effective = Math.clamp(intensity * EarthquakeModel.exposure(living.onGround(), living.isInWater(), underground), 0.0, 1.0);
			if (effective <= 0.05) {
				continue;
			}

			double angle = random.nextDouble() * Math.PI * 2.0;
			double impulse = EarthquakeModel.horizontalImpulse(effective);
			// Only grounded entities get the small upward kick.
			living.push(Math.cos(angle) * impulse, living.onGround() ? 0.025 + 0.035 * effective : 0.0, Math.sin(angle) * impulse);
			// Sends the changed velocity to clients.
			living.hurtMarked = true;

			if (effective >= 0.35) {
				living.addEffect(new MobEffectInstance(
						MobEffects.SLOWNESS,
						effectDurationTicks,
						effective >= 0.82 ? 1 : 0,
						false,
						false,
						true
				));
			}

			updateDamage(level, living, effective, gameTick);
			touchedEntityTicks.put(living.getUUID(), gameTick);
		}
	}

	/**
	 * An entity's first damaging pulse only starts its timer, because the default gap is zero;
	 * later pulses hurt once the interval has passed, e.g. effective 0.9 deals 0.95 at most every
	 * 90 ticks.
	 */
	private void updateDamage(ServerLevel level, LivingEntity living, double intensity, long gameTick) {
		float damage = EarthquakeModel.damage(intensity);
		if (damage <= 0.0F) {
			return;
		}

		UUID entityId = living.getUUID();
		long previousDamage = lastDamageTicks.getOrDefault(entityId, gameTick);
		if (gameTick - previousDamage < EarthquakeModel.damageIntervalTicks(intensity)) {
			lastDamageTicks.putIfAbsent(entityId, gameTick);
			return;
		}

		living.hurtServer(level, level.damageSources().generic(), damage);
		lastDamageTicks.put(entityId, gameTick);
	}

	private void pruneTimers(long gameTick) {
		touchedEntityTicks.entrySet().removeIf(entry -> gameTick - entry.getValue() > TIMER_RETENTION_TICKS);
		// Damage timers survive only for entities still in the touched map.
		lastDamageTicks.keySet().retainAll(touchedEntityTicks.keySet());
	}

	private static boolean isUnderground(ServerLevel level, BlockPos position) {
		int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, position.getX(), position.getZ());
		return surfaceY - position.getY() >= 8;
	}

	/**
	 * Region maximums include the whole last block, since x < maxX + 1 admits fractional positions
	 * inside it; radius checks include the boundary and Global matches any level.
	 */
	private static boolean contains(EventArea area, ServerLevel level, double x, double z) {
		String dimensionId = level.dimension().identifier().toString();

		return switch (area) {
			case EventArea.Global ignored -> true;
			case EventArea.Dimension dimension -> dimension.dimensionId().equals(dimensionId);
			case EventArea.Region region -> region.dimensionId().equals(dimensionId)
					&& x >= region.minX() && x < region.maxX() + 1
					&& z >= region.minZ() && z < region.maxZ() + 1;
			case EventArea.Radius radius -> {
				double dx = x - radius.centerX();
				double dz = z - radius.centerZ();
				yield radius.dimensionId().equals(dimensionId)
						&& dx * dx + dz * dz <= radius.radius() * radius.radius();
			}
		};
	}

	/**
	 * Holds a copy of the saved entries and the next index to inspect.
	 */
	private static final class RollbackCursor {
		private List<EarthquakeBlockEntry> entries = new ArrayList<>();
		private int index;

		private void refresh(List<EarthquakeBlockEntry> entries) {
			this.entries = new ArrayList<>(entries);
			this.index = 0;
		}
	}

	/**
	 * Running crack counters for one event, from the first wave until the event stops.
	 */
	private static final class MutableCrackStatus {
		private long waves;
		private long attemptedCracks;
		private long successfulCracks;
		private long surfaceCracks;
		private long undergroundCracks;
		private long carvedBlocks;
	}

	public record CrackStatus(
			long waves,
			long attemptedCracks,
			long successfulCracks,
			long surfaceCracks,
			long undergroundCracks,
			long carvedBlocks
	) {
	}

	private record CrackResult(int carvedBlocks, BlockPos effectPosition) {
	}
}
