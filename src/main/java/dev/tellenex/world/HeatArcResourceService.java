/*
 * Runs two heat-arc mechanics that share one random source. Once per second, it may place solar
 * cover on open sand or terracotta in loaded overworld chunks, scaled by the story arc's formation
 * strength. Breaking certain Nether blocks outside creative mode can drop bloodstone once the
 * season has unlocked the Nether.
 */
package dev.tellenex.world;

import dev.tellenex.story.StoryArcService;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class HeatArcResourceService {
	private static final int FORMATION_INTERVAL_TICKS = 20;
	private static final int FORMATION_ATTEMPTS_PER_SECOND = 36;

	private final StoryArcService storyArcs;
	private final SeasonProgressService seasonProgress;
	private final RandomSource random = RandomSource.create();

	public HeatArcResourceService(StoryArcService storyArcs, SeasonProgressService seasonProgress) {
		this.storyArcs = storyArcs;
		this.seasonProgress = seasonProgress;
	}

	public void registerCallbacks() {
		ServerTickEvents.END_SERVER_TICK.register(this::tick);
		PlayerBlockBreakEvents.AFTER.register((level, player, position, state, blockEntity) -> {
			if (!(level instanceof ServerLevel serverLevel)
				|| !serverLevel.dimension().equals(Level.NETHER)
				|| player.isCreative()
				|| !seasonProgress.netherUnlocked()) return;
			double chance = bloodstoneDropChance(state);
			if (chance > 0.0 && random.nextDouble() < chance) {
				Block.popResource(serverLevel, position, new ItemStack(WorldItems.BLOODSTONE));
			}
		});
	}

	private void tick(MinecraftServer server) {
		ServerLevel level = server.overworld();
		// Overworld game time gates formation to every 20 ticks, and only the overworld is ever
		// changed.
		if (level.getGameTime() % FORMATION_INTERVAL_TICKS != 0 || !SeasonProgressService.isSeasonWorld(level)) return;
		// With no arc state, strength is 0 and the tick is skipped.
		double strength = storyArcs.state().map(SolarCoverModel::formationStrength).orElse(0.0);
		if (strength <= 0.0) return;

		List<ChunkPos> loadedChunks = new ArrayList<>();
		// Only chunks ready to send to clients are candidates, so an empty list ends the tick.
		level.getChunkSource().chunkMap.forEachReadyToSendChunk(chunk -> loadedChunks.add(chunk.getPos()));
		if (loadedChunks.isEmpty()) return;

		for (int attempt = 0; attempt < FORMATION_ATTEMPTS_PER_SECOND; attempt++) {
			// Each attempt is kept with probability strength × 0.32. At strength 0.5 about 0.16 ×
			// 36 ≈ 5.8 attempts a second go ahead, and from about 3.125 upward every attempt does.
			if (random.nextDouble() > strength * 0.32) continue;
			ChunkPos chunk = loadedChunks.get(random.nextInt(loadedChunks.size()));
			tryFormSolarCover(level, chunk);
		}
	}

	private void tryFormSolarCover(ServerLevel level, ChunkPos chunk) {
		// Picks a random column in the chunk. The heightmap that ignores leaves gives the first
		// open block above the surface, so cover sits directly on the ground.
		int x = chunk.getMinBlockX() + random.nextInt(16);
		int z = chunk.getMinBlockZ() + random.nextInt(16);
		int openY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		BlockPos coverPosition = new BlockPos(x, openY, z);
		BlockPos surfacePosition = coverPosition.below();
		BlockState surface = level.getBlockState(surfacePosition);
		// Cover forms only in an empty, sky-exposed, dry spot over a supported surface; otherwise
		// the attempt is dropped.
		if (!level.isEmptyBlock(coverPosition)
			|| !level.canSeeSky(coverPosition)
			|| level.isRainingAt(coverPosition)
			|| !supportsSolarCover(surface)) return;
		level.setBlockAndUpdate(coverPosition, WorldBlocks.SOLAR_COVER.defaultBlockState());
	}

	static boolean supportsSolarCover(BlockState state) {
		// Accepts sand and sandstone of both colours, plain terracotta, and only the orange and
		// yellow dyed terracottas.
		return state.is(BlockTags.SAND)
			|| state.is(Blocks.SAND)
			|| state.is(Blocks.RED_SAND)
			|| state.is(Blocks.SANDSTONE)
			|| state.is(Blocks.RED_SANDSTONE)
			|| state.is(Blocks.TERRACOTTA)
			|| state.is(Blocks.DYED_TERRACOTTA.orange())
			|| state.is(Blocks.DYED_TERRACOTTA.yellow());
	}

	static double bloodstoneDropChance(BlockState state) {
		// The first match wins, and unlisted blocks return zero, which the break callback treats
		// as no roll.
		if (state.is(Blocks.MAGMA_BLOCK)) return 0.22;
		if (state.is(Blocks.BLACKSTONE) || state.is(Blocks.GILDED_BLACKSTONE)) return 0.10;
		if (state.is(Blocks.BASALT) || state.is(Blocks.POLISHED_BASALT)) return 0.07;
		if (state.is(Blocks.NETHERRACK)) return 0.035;
		return 0.0;
	}
}
