/*
 * A sapling that grows its own white cherry tree instead of using a tree grower. The first growth
 * step only advances STAGE from 0. A later step picks a trunk height of 5 or 6 and checks for
 * space. If there is room, it places a vertical log trunk and a four-layer leaf crown. The CHERRY
 * grower handed to the superclass is not used by advanceTree.
 */
package dev.tellenex.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class WhiteCherrySaplingBlock extends SaplingBlock {
    public WhiteCherrySaplingBlock(BlockBehaviour.Properties properties) {
        super(TreeGrower.CHERRY, properties);
    }

    @Override
    public void advanceTree(ServerLevel level, BlockPos position, BlockState state, RandomSource random) {
        // At stage 0 the sapling only moves to the next stage, so the tree always needs at least
        // two growth steps.
        if (state.getValue(STAGE) == 0) {
            level.setBlock(position, state.cycle(STAGE), 260);
            return;
        }
        // nextInt(2) gives 0 or 1, so the trunk is 5 or 6 blocks tall.
        int trunkHeight = 5 + random.nextInt(2);
        // When there is no room, nothing changes and the sapling stays at its current stage. The
        // next growth step retries with a newly rolled height.
        if (!hasRoom(level, position, trunkHeight)) {
            return;
        }
        growWhiteCherry(level, position, trunkHeight, random);
    }

    private static boolean hasRoom(ServerLevel level, BlockPos base, int trunkHeight) {
        for (int dy = 0; dy <= trunkHeight + 2; dy++) {
            // For a trunk of 5, layers 0–2 check only the trunk column, and layers 3–7 check a 7×7
            // square. The base is skipped because the sapling itself occupies it. Existing leaves
            // count as free space.
            int radius = dy < trunkHeight - 2 ? 0 : 3;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos target = base.offset(dx, dy, dz);
                    BlockState targetState = level.getBlockState(target);
                    if (!target.equals(base) && !targetState.canBeReplaced() && !targetState.is(BlockTags.LEAVES)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static void growWhiteCherry(ServerLevel level, BlockPos base, int trunkHeight, RandomSource random) {
        level.setBlock(base, Blocks.AIR.defaultBlockState(), 3);
        BlockState log = WorldBlocks.WHITE_CHERRY_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        for (int dy = 0; dy < trunkHeight; dy++) {
            level.setBlock(base.above(dy), log, 3);
        }

        // The crown's four layers sit at crownBase-1 .. crownBase+2, which is trunkHeight-3 ..
        // trunkHeight. For a trunk of 5 that is layers 2–5, with radius 3 at layer 3 and radius 2
        // on the others.
        int crownBase = trunkHeight - 2;
        for (int dy = -1; dy <= 2; dy++) {
            int radius = dy == 0 ? 3 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Each outer corner is dropped with a 50% chance, which rounds off the square
                    // layer.
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && random.nextBoolean()) {
                        continue;
                    }
                    BlockPos leafPosition = base.offset(dx, crownBase + dy, dz);
                    // Leaves never overwrite the trunk logs or other solid blocks; only
                    // replaceable blocks and existing leaves are filled.
                    if (!level.getBlockState(leafPosition).canBeReplaced()
                            && !level.getBlockState(leafPosition).is(BlockTags.LEAVES)) {
                        continue;
                    }
                    // DISTANCE is the leaf's square-ring distance from the trunk column, clamped
                    // to 1..7. A corner at radius 3 gets 3. The top layer's centre, sitting
                    // directly above the last log, gets 1. PERSISTENT is false, so these leaves
                    // follow normal leaf decay.
                    int distance = Math.clamp(Math.max(Math.abs(dx), Math.abs(dz)), 1, 7);
                    BlockState leaves = WorldBlocks.WHITE_CHERRY_LEAVES.defaultBlockState()
                            .setValue(LeavesBlock.PERSISTENT, false)
                            .setValue(LeavesBlock.DISTANCE, distance)
                            .setValue(BlockStateProperties.WATERLOGGED, false);
                    level.setBlock(leafPosition, leaves, 3);
                }
            }
        }
    }
}
