// Stand-in for Minecraft's SaplingBlock: a sapling with a growth STAGE, advanced on random ticks under open sky.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SaplingBlock extends Block {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    protected final TreeGrower treeGrower;

    public SaplingBlock(TreeGrower treeGrower, BlockBehaviour.Properties properties) {
        super(properties);
        this.treeGrower = treeGrower;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        // Minecraft's sapling checks for raw brightness of at least 9 above it, not open sky.
        if (level.canSeeSky(position.above()) && random.nextInt(7) == 0) {
            advanceTree(level, position, state, random);
        }
    }

    /** First call raises STAGE; a grown tree is not placed by the plain engine. */
    public void advanceTree(ServerLevel level, BlockPos position, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) {
            // Minecraft's uses a flag without neighbour updates here.
            level.setBlock(position, state.cycle(STAGE), Block.UPDATE_ALL);
        }
    }
}
