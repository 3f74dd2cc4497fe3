/*
 * Adds cold-arc drops to player block breaks in the season overworld. A server-side break callback
 * filters by dimension, creative mode and season world. It then asks the story arc state and the
 * ambient temperature at the broken block whether formation is active. If it is, it rolls for at
 * most one extra item from ColdArcResourceModel's chance tables.
 */
package dev.tellenex.world;

import dev.tellenex.climate.WorldTemperatureService;
import dev.tellenex.story.StoryArcService;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ColdArcResourceService {
	private final StoryArcService storyArcs;
	private final WorldTemperatureService temperature;
	private final RandomSource random = RandomSource.create();

	public ColdArcResourceService(StoryArcService storyArcs, WorldTemperatureService temperature) {
		this.storyArcs = storyArcs;
		this.temperature = temperature;
	}

	public void registerCallbacks() {
		PlayerBlockBreakEvents.AFTER.register((level, player, position, state, blockEntity) -> {
			if (!(level instanceof ServerLevel serverLevel)
				|| !serverLevel.dimension().equals(Level.OVERWORLD)
				|| player.isCreative()
				|| !SeasonProgressService.isSeasonWorld(serverLevel)) return;
			// With no arc state, formation counts as inactive.
			boolean active = storyArcs.state()
				.map(arc -> ColdArcResourceModel.formationActive(
					arc.arcId(),
					arc.paused(),
					temperature.ambientTemperatureCelsius(serverLevel, position)
				))
				.orElse(false);
			if (active) dropColdResource(serverLevel, position, state);
		});
	}

	/**
	 * The else-if chain gives at most one item per break, and a later roll happens only when the
	 * earlier ones fail. For blue ice, the essence roll at 0.06 comes first, so ancient ice ends
	 * up at 0.94 × 0.25 = 0.235.
	 */
	private void dropColdResource(ServerLevel level, BlockPos position, BlockState state) {
		if (roll(ColdArcResourceModel.whiteFragmentChance(state))) {
			Block.popResource(level, position, new ItemStack(WorldItems.WHITE_FRAGMENT));
		} else if (roll(ColdArcResourceModel.iceEssenceChance(state))) {
			Block.popResource(level, position, new ItemStack(WorldItems.ICE_ESSENCE));
		} else if (roll(ColdArcResourceModel.ancientIceChance(state))) {
			Block.popResource(level, position, new ItemStack(WorldItems.ANCIENT_ICE));
		} else if (roll(ColdArcResourceModel.cryoStoneChance(state))) {
			Block.popResource(level, position, new ItemStack(WorldItems.CRYO_STONE));
		}
	}

	private boolean roll(double chance) {
		// A zero chance returns false without drawing a random number.
		return chance > 0.0 && random.nextDouble() < chance;
	}
}
