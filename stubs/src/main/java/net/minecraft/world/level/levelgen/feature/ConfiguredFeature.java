// Stand-in for Minecraft's ConfiguredFeature: a decoration that places itself at a position.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

@FunctionalInterface
public interface ConfiguredFeature {
    /** Gives back whether anything was placed. */
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
