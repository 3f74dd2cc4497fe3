// Stand-in for Minecraft's LecternBlock: a lectern with HAS_BOOK and a block entity holding the book.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Only HAS_BOOK here; Minecraft's lectern also has FACING and POWERED, and reading a book opens a
 * lectern menu for the player, which this stub never does.
 */
public class LecternBlock extends Block implements EntityBlock {
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;

    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HAS_BOOK, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HAS_BOOK);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new LecternBlockEntity(position, state);
    }

    /** Reading a lectern with a book succeeds (the book screen is the client's); an empty one passes. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        return state.getValue(HAS_BOOK) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
