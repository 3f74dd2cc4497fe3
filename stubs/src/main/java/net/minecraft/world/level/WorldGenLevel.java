// Stand-in for Minecraft's WorldGenLevel: the blocks a generation step may read and write, with the world seed.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldGenLevel {
    long getSeed();

    RegistryAccess registryAccess();

    BlockState getBlockState(BlockPos position);

    /** Gives back whether the block was set. */
    boolean setBlock(BlockPos position, BlockState state, int flags);
}
