/*
 * Block that irradiates nearby mobs through RadiationService on a self-rescheduling block tick
 * every 10 ticks, carrying the source kind that sets the radius and severity curve. The tick chain
 * starts on placement, from a random tick when no tick is pending, and from RadiationService's
 * player scans.
 */
package dev.tellenex.cosmos;

import dev.tellenex.Tellenex;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

final class RadiationSourceBlock extends Block {
	/**
	 * Shorter than the 30-tick mob radiation effect, so the effect on a mob in range is refreshed
	 * before it expires.
	 */
	static final int SOURCE_TICK_INTERVAL = 10;

	private final RadiationModel.Source source;

	RadiationSourceBlock(BlockBehaviour.Properties properties, RadiationModel.Source source) {
		super(properties);
		this.source = source;
	}

	@Override
	protected void onPlace(
		BlockState state,
		Level level,
		BlockPos position,
		BlockState previousState,
		boolean movedByPiston
	) {
		super.onPlace(state, level, position, previousState, movedByPiston);
		// Client levels and replacements by a state of this same block are skipped, so a running
		// tick chain is not duplicated.
		if (!level.isClientSide() && !previousState.is(this)) {
			level.scheduleTick(position, this, 1);
		}
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
		Tellenex.runtime().context()
			.services()
			.require(RadiationService.class)
			.irradiateMobs(level, position, source);
		// Reschedules itself, which keeps the chain going while the block exists.
		level.scheduleTick(position, this, SOURCE_TICK_INTERVAL);
	}

	@Override
	protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
		// Restarts the chain only when no tick is already pending for this block.
		if (!level.getBlockTicks().hasScheduledTick(position, this)) {
			level.scheduleTick(position, this, 1);
		}
	}
}
