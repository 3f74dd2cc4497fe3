// Stand-in for Minecraft's LevelReader: read access to the blocks of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public interface LevelReader extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos position);

    FluidState getFluidState(BlockPos position);

    BlockEntity getBlockEntity(BlockPos position);

    int getHeight(Heightmap.Types type, int x, int z);

    boolean hasChunkAt(BlockPos position);

    boolean canSeeSky(BlockPos position);

    int getBrightness(LightLayer layer, BlockPos position);

    int getSeaLevel();

    default boolean isEmptyBlock(BlockPos position) {
        return getBlockState(position).isAir();
    }
}
