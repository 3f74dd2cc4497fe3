// Stand-in for Minecraft's BlockPattern: a flat ring of block checks, found around a given block.
package net.minecraft.world.level.block.state.pattern;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockPattern {
    private final int width;
    private final int depth;
    private final List<Vec3i> cells;
    private final Predicate<BlockState> test;

    /** {@code cells} are offsets from the pattern's minimum corner in a width x depth box on one y level. */
    public BlockPattern(int width, int depth, List<Vec3i> cells, Predicate<BlockState> test) {
        this.width = width;
        this.depth = depth;
        this.cells = List.copyOf(cells);
        this.test = test;
    }

    /** The match that has the given block among its cells, or null. */
    public BlockPatternMatch find(LevelReader level, BlockPos position) {
        for (Vec3i cell : cells) {
            BlockPos corner = position.offset(-cell.getX(), 0, -cell.getZ());
            if (matchesAt(level, corner)) {
                return new BlockPatternMatch(corner.offset(width - 1, 0, depth - 1));
            }
        }
        return null;
    }

    private boolean matchesAt(LevelReader level, BlockPos corner) {
        for (Vec3i cell : cells) {
            if (!test.test(level.getBlockState(corner.offset(cell.getX(), 0, cell.getZ())))) {
                return false;
            }
        }
        return true;
    }

    /** Where a pattern was found: its front top left is the corner at the largest x and z of the box. */
    public static final class BlockPatternMatch {
        private final BlockPos frontTopLeft;

        BlockPatternMatch(BlockPos frontTopLeft) {
            this.frontTopLeft = frontTopLeft;
        }

        public BlockPos getFrontTopLeft() { return frontTopLeft; }
    }
}
