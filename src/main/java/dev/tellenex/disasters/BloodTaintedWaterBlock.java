/*
 * Reports a still water source as its fluid state for every block state, so fluid checks see the
 * block as water even though its block type is a different one.
 */
package dev.tellenex.disasters;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

final class BloodTaintedWaterBlock extends Block {
    BloodTaintedWaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return Fluids.WATER.getSource(false);
    }
}
