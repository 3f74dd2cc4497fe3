// Stand-in for Minecraft's LevelAccessor: a level that blocks can be written to and ticks scheduled in.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.ticks.LevelTicks;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos position, BlockState state, int flags);

    ChunkSource getChunkSource();

    Difficulty getDifficulty();

    RandomSource getRandom();

    LevelTicks<Block> getBlockTicks();

    default void scheduleTick(BlockPos position, Block block, int delay) {
        getBlockTicks().schedule(position, block, delay);
    }
}
