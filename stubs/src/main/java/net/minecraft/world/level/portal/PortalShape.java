// Stand-in for Minecraft's PortalShape: the inside of a nether portal frame, filled with portal blocks.
package net.minecraft.world.level.portal;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Fills the inside with the portal block's default state and sets no axis, where Minecraft gives
 * each block the frame's axis. The search must start on the bottom row, where Minecraft first
 * drops down to it. Only air and plain fire count as empty here, where Minecraft also accepts soul
 * fire and existing portal blocks.
 */
public class PortalShape {
    private final BlockPos bottomLeft;
    private final Direction.Axis axis;
    private final int width;
    private final int height;

    public PortalShape(BlockPos bottomLeft, Direction.Axis axis, int width, int height) {
        this.bottomLeft = bottomLeft.immutable();
        this.axis = axis;
        this.width = width;
        this.height = height;
    }

    /**
     * The empty inside (2 to 21 wide, 3 to 21 tall) of an obsidian frame along the axis whose
     * bottom row holds the position, or empty when there is no such frame.
     */
    public static Optional<PortalShape> findEmptyPortalShape(LevelAccessor level, BlockPos position, Direction.Axis axis) {
        Direction right = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        Direction left = right.getOpposite();
        BlockPos bottomLeft = position;
        for (int step = 0; step < 21 && empty(level, bottomLeft.relative(left)); step++) {
            bottomLeft = bottomLeft.relative(left);
        }
        if (!frame(level, bottomLeft.relative(left))) {
            return Optional.empty();
        }
        int width = 0;
        while (width < 21 && empty(level, bottomLeft.relative(right, width)) && frame(level, bottomLeft.relative(right, width).below())) {
            width++;
        }
        if (width < 2 || !frame(level, bottomLeft.relative(right, width))) {
            return Optional.empty();
        }
        int height = 0;
        rows:
        while (height < 21) {
            for (int across = 0; across < width; across++) {
                if (!empty(level, bottomLeft.relative(right, across).above(height))) {
                    break rows;
                }
            }
            if (!frame(level, bottomLeft.relative(left).above(height)) || !frame(level, bottomLeft.relative(right, width).above(height))) {
                return Optional.empty();
            }
            height++;
        }
        if (height < 3) {
            return Optional.empty();
        }
        for (int across = 0; across < width; across++) {
            if (!frame(level, bottomLeft.relative(right, across).above(height))) {
                return Optional.empty();
            }
        }
        return Optional.of(new PortalShape(bottomLeft, axis, width, height));
    }

    private static boolean empty(LevelAccessor level, BlockPos position) {
        return level.getBlockState(position).isAir() || level.getBlockState(position).is(Blocks.FIRE);
    }

    private static boolean frame(LevelAccessor level, BlockPos position) {
        return level.getBlockState(position).is(Blocks.OBSIDIAN);
    }

    /** Fills the inside of the frame with nether portal blocks. */
    public void createPortalBlocks(LevelAccessor level) {
        for (int across = 0; across < width; across++) {
            for (int up = 0; up < height; up++) {
                BlockPos position = axis == Direction.Axis.X
                        ? bottomLeft.offset(across, up, 0)
                        : bottomLeft.offset(0, up, across);
                level.setBlock(position, Blocks.NETHER_PORTAL.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }
}
