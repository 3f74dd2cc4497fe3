// Stand-in for Minecraft's PortalShape: the inside of a nether portal frame, filled with portal blocks.
package net.minecraft.world.level.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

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
