/*
 * Launches sand and red sand as falling-block entities from high above random loaded overworld
 * columns in the event area, and draws dust trails behind them. Callers drive it through
 * phaseChanged and tick, which throttles waves per event instance using lastSpawnTicks and the
 * interval from SandstormModel; each wave then picks sites through spawnFallingSand and
 * trySpawnInChunk. Every launched entity is recorded in flyingSand, which the server-tick listener
 * walks each tick to draw its trail and to drop finished or timed-out entries. Nothing spawns
 * until registerCallbacks has run and SERVER_STARTED has set the server.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Spawns flying sand and its particle effects for running sandstorms. */
public final class SandstormService {
	/**
	 * Each block in a wave gets up to this many random site tries; if all of them fail, that block
	 * is skipped for the wave.
	 */
	private static final int SITE_ATTEMPTS_PER_BLOCK = 24;
	/**
	 * The launch height is at least this absolute Y and at least MINIMUM_LAUNCH_HEIGHT above the
	 * surface, plus a random 0 to 16 blocks.
	 */
	private static final int MINIMUM_LAUNCH_Y = 200;
	private static final int MINIMUM_LAUNCH_HEIGHT = 64;
	/**
	 * The launch point sits a random 20 to 36 blocks (inclusive) upwind of the target column.
	 */
	private static final int MINIMUM_HORIZONTAL_DISTANCE = 20;
	private static final int MAXIMUM_HORIZONTAL_DISTANCE = 36;
	/**
	 * A tracked entity still present after this many ticks is discarded and its entry dropped.
	 */
	private static final int FLIGHT_TIMEOUT_TICKS = 240;
	private static final DustParticleOptions YELLOW_DUST = new DustParticleOptions(0xD8AA45, 1.15F);

	/**
	 * Game tick of the last wave for each event instance; tick treats a missing entry as "spawn
	 * now".
	 */
	private final Map<UUID, Long> lastSpawnTicks = new LinkedHashMap<>();
	/**
	 * Shared by all sandstorm instances; only tickFlyingSand removes entries, apart from the clear
	 * on server stop.
	 */
	private final List<FlyingSand> flyingSand = new ArrayList<>();
	private final RandomSource random = RandomSource.create();
	/**
	 * Null until SERVER_STARTED and again after that same server stops; tick returns early while
	 * it is null.
	 */
	private MinecraftServer server;

	/**
	 * Each call adds another set of the three listeners.
	 */
	public void registerCallbacks() {
		ServerLifecycleEvents.SERVER_STARTED.register(startedServer -> server = startedServer);
		ServerTickEvents.END_SERVER_TICK.register(this::tickFlyingSand);
		ServerLifecycleEvents.SERVER_STOPPED.register(stoppedServer -> {
			// Identity check, so a stop event from a different server instance leaves this state
			// intact.
			if (server == stoppedServer) {
				server = null;
				lastSpawnTicks.clear();
				flyingSand.clear();
			}
		});
	}

	/**
	 * A terminal phase drops the throttle entry. Any other phase seeds it only if it is absent, so
	 * the first wave waits a full interval, and later phase changes do not reset the timer.
	 */
	public void phaseChanged(EventSnapshot event, long gameTick) {
		if (event.phase().isTerminal()) {
			remove(event.instanceId());
		} else {
			lastSpawnTicks.putIfAbsent(event.instanceId(), gameTick);
		}
	}

	/**
	 * Example: at visual intensity 0.5 the interval is round(100 - 60 * 0.5) = 70 ticks and each
	 * wave asks for 2 blocks. At 0.2 it is 88 ticks and 1 block.
	 */
	public void tick(EventSnapshot event, long gameTick) {
		if (server == null || event.phase().isTerminal()) {
			return;
		}
		double intensity = SandstormModel.visualIntensity(event, gameTick);
		if (intensity <= 0.0) {
			return;
		}
		long previousTick = lastSpawnTicks.getOrDefault(event.instanceId(), Long.MIN_VALUE);
		int interval = SandstormModel.fallingBlockIntervalTicks(intensity);
		// The sentinel check comes before the subtraction, which would otherwise overflow for
		// Long.MIN_VALUE.
		if (previousTick != Long.MIN_VALUE) {
			if (gameTick - previousTick < interval) {
				return;
			}
		}
		// The tick is recorded before any site is tried, so a wave whose attempts all fail still
		// uses up the interval.
		lastSpawnTicks.put(event.instanceId(), gameTick);
		spawnFallingSand(event, SandstormModel.fallingBlocksPerWave(intensity));
	}

	public void remove(UUID eventId) {
		lastSpawnTicks.remove(eventId);
	}

	/**
	 * Candidate chunks are those the overworld chunk map currently has ready to send to players. A
	 * wave therefore costs at most requestedBlocks * 24 site checks, and it does nothing while no
	 * chunk is ready.
	 */
	private void spawnFallingSand(EventSnapshot event, int requestedBlocks) {
		ServerLevel level = server.overworld();
		List<ChunkPos> loadedChunks = new ArrayList<>();
		level.getChunkSource().chunkMap.forEachReadyToSendChunk(readyChunk -> loadedChunks.add(readyChunk.getPos()));
		if (loadedChunks.isEmpty()) {
			return;
		}
		for (int block = 0; block < requestedBlocks; block++) {
			for (int attempt = 0; attempt < SITE_ATTEMPTS_PER_BLOCK; attempt++) {
				ChunkPos chunk = loadedChunks.get(random.nextInt(loadedChunks.size()));
				// One success ends the attempts for this block and moves on to the next.
				if (trySpawnInChunk(level, event.area(), chunk)) {
					break;
				}
			}
		}
	}

	private boolean trySpawnInChunk(ServerLevel level, EventArea area, ChunkPos chunk) {
		int x = chunk.getMinBlockX() + random.nextInt(16);
		int z = chunk.getMinBlockZ() + random.nextInt(16);
		// getChunkNow only returns an already loaded chunk, so a column whose chunk is not loaded
		// is rejected without being loaded.
		if (!contains(area, level, x, z) || level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) {
			return false;
		}
		int openY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// Rejects columns with no surface, and columns where 64 blocks above the surface would not
		// fit under the build limit.
		if (openY <= level.getMinY() || openY + MINIMUM_LAUNCH_HEIGHT >= level.getMaxY() - 1) {
			return false;
		}
		// The heightmap gives the first open Y, so the block below it is the ground the sand aims
		// for.
		BlockPos surface = new BlockPos(x, openY - 1, z);
		BlockState surfaceState = level.getBlockState(surface);
		if (!isNaturalSurface(surfaceState) || surfaceState.hasBlockEntity()) {
			return false;
		}
		// Example: a surface at 70 gives max(200, 134 + r) = 200. A surface at 150 gives 214 to
		// 230. Either result is capped at two below the build limit.
		int launchY = Math.min(level.getMaxY() - 2, Math.max(MINIMUM_LAUNCH_Y, openY + MINIMUM_LAUNCH_HEIGHT + random.nextInt(17)));
		if (launchY <= openY + MINIMUM_LAUNCH_HEIGHT - 16) {
			return false;
		}
		// The wind direction turns by 0.004 radians per game tick, with up to 0.175 radians of
		// random jitter either way. Subtracting the offset puts the launch point upwind, so the
		// sand travels along the wind toward (x, z).
		double windAngle = level.getGameTime() * 0.004 + (random.nextDouble() - 0.5) * 0.35;
		int horizontalDistance = random.nextInt(MINIMUM_HORIZONTAL_DISTANCE, MAXIMUM_HORIZONTAL_DISTANCE + 1);
		int launchX = x - (int) Math.round(Math.cos(windAngle) * horizontalDistance);
		int launchZ = z - (int) Math.round(Math.sin(windAngle) * horizontalDistance);
		BlockPos start = new BlockPos(launchX, launchY, launchZ);
		// The launch column must also lie in the area, every chunk along the straight path must be
		// loaded, and both the start block and the block under it must be empty.
		if (!contains(area, level, launchX, launchZ)
				|| !isHorizontalFlightPathLoaded(level, start, surface)
				|| !level.isEmptyBlock(start)
				|| !level.isEmptyBlock(start.below())) {
			return false;
		}
		BlockState sand = random.nextFloat() < 0.15F ? Blocks.RED_SAND.defaultBlockState() : Blocks.SAND.defaultBlockState();
		// The block is placed first because FallingBlockEntity.fall turns the block at start into
		// the falling entity.
		if (!level.setBlockAndUpdate(start, sand)) {
			return false;
		}
		FallingBlockEntity fallingSand = FallingBlockEntity.fall(level, start, sand);
		// If the entity cannot settle as a block, it leaves no item drop.
		fallingSand.disableDrop();
		// Example: launch at 200 over a surface at 70 gives sqrt(130 * 50) ≈ 80.6 ticks, inside
		// the 60 to 105 clamp. A 30-block offset then gives a horizontal speed of 30 / 80.6 * 2 ≈
		// 0.74 blocks per tick.
		double estimatedFlightTicks = Math.clamp(Math.sqrt((launchY - openY) * 50.0), 60.0, 105.0);
		fallingSand.setDeltaMovement((x - launchX) / estimatedFlightTicks * 2.0, -0.03, (z - launchZ) / estimatedFlightTicks * 2.0);
		// The launch game time is stored so tickFlyingSand can apply FLIGHT_TIMEOUT_TICKS.
		flyingSand.add(new FlyingSand(level, fallingSand.getUUID(), sand, level.getGameTime()));
		showSandTrail(level, fallingSand, sand, true);
		return true;
	}

	/**
	 * Walks the list backwards so that remove(index) does not skip the entry that shifts into the
	 * freed slot.
	 */
	private void tickFlyingSand(MinecraftServer tickingServer) {
		if (server != tickingServer) {
			return;
		}
		for (int index = flyingSand.size() - 1; index >= 0; index--) {
			FlyingSand pending = flyingSand.get(index);
			Entity entity = pending.level().getEntity(pending.entityId());
			long elapsedTicks = pending.level().getGameTime() - pending.launchedAtTick();
			// An entry ends once its entity is gone or is no longer a falling block (for example
			// after it lands), or once the timeout is reached. Only a still-present timed-out
			// entity is discarded.
			if (!(entity instanceof FallingBlockEntity) || elapsedTicks >= FLIGHT_TIMEOUT_TICKS) {
				if (entity != null && elapsedTicks >= FLIGHT_TIMEOUT_TICKS) {
					entity.discard();
				}
				flyingSand.remove(index);
				continue;
			}
			showSandTrail(pending.level(), entity, pending.state(), false);
		}
	}

	/**
	 * The launch burst sends 18 dust and 12 accent particles over a wider spread. Each later tick
	 * sends 5 and 3 at about 40 percent of that spread.
	 */
	private static void showSandTrail(ServerLevel level, Entity entity, BlockState state, boolean launchBurst) {
		int dustCount = launchBurst ? 18 : 5;
		int accentCount = launchBurst ? 12 : 3;
		sendParticles(level, new BlockParticleOption(ParticleTypes.FALLING_DUST, state), entity.getX(), entity.getY() + 0.4, entity.getZ(),
				dustCount, launchBurst ? 0.65 : 0.28, launchBurst ? 0.55 : 0.22, launchBurst ? 0.65 : 0.28, 0.025);
		sendParticles(level, YELLOW_DUST, entity.getX(), entity.getY() + 0.4, entity.getZ(),
				accentCount, launchBurst ? 0.55 : 0.22, launchBurst ? 0.45 : 0.18, launchBurst ? 0.55 : 0.22, 0.018);
	}

	private static void sendParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z,
			int count, double spreadX, double spreadY, double spreadZ, double speed) {
		level.sendParticles(particle, true, true, x, y, z, count, spreadX, spreadY, spreadZ, speed);
	}

	/**
	 * Samples the straight line roughly every 8 blocks, including both ends. Example: a 30-block
	 * path gives ceil(3.75) = 4 steps, so 5 points are checked.
	 */
	private static boolean isHorizontalFlightPathLoaded(ServerLevel level, BlockPos start, BlockPos target) {
		double dx = target.getX() - start.getX();
		double dz = target.getZ() - start.getZ();
		int samples = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 8.0));
		for (int sample = 0; sample <= samples; sample++) {
			double progress = (double) sample / samples;
			int x = (int) Math.round(start.getX() + dx * progress);
			int z = (int) Math.round(start.getZ() + dz * progress);
			if (!level.hasChunkAt(new BlockPos(x, start.getY(), z))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only plain terrain blocks (dirt, sand, stone, snow, ice, gravel, clay, mud, plain
	 * terracotta) count as targets.
	 */
	private static boolean isNaturalSurface(BlockState state) {
		return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
				|| state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.SNOW)
				|| state.is(BlockTags.ICE) || state.is(Blocks.GRAVEL)
				|| state.is(Blocks.CLAY) || state.is(Blocks.MUD) || state.is(Blocks.TERRACOTTA);
	}

	/**
	 * Dimensions are compared by their string identifier. Region bounds are inclusive, and Radius
	 * compares squared distances, so the edge counts as inside.
	 */
	private static boolean contains(EventArea area, ServerLevel level, double x, double z) {
		String dimensionId = level.dimension().identifier().toString();
		return switch (area) {
			case EventArea.Global ignored -> true;
			case EventArea.Dimension dimension -> dimension.dimensionId().equals(dimensionId);
			case EventArea.Region region -> region.dimensionId().equals(dimensionId)
					&& x >= region.minX() && x <= region.maxX() && z >= region.minZ() && z <= region.maxZ();
			case EventArea.Radius radius -> {
				double dx = x - radius.centerX();
				double dz = z - radius.centerZ();
				yield radius.dimensionId().equals(dimensionId)
						&& dx * dx + dz * dz <= radius.radius() * radius.radius();
			}
		};
	}

	/**
	 * The level is kept so that the entity can be looked up again in the level it was spawned in.
	 */
	private record FlyingSand(ServerLevel level, UUID entityId, BlockState state, long launchedAtTick) {}
}
