// Stand-in for Minecraft's BlockPlaceContext: where a block would go when a stack is used on a face (the replaceable clicked block, else the block beside it).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockPos clicked = context.getClickedPos();
        this.placePos = getLevel().getBlockState(clicked).isAir() ? clicked : clicked.relative(context.getClickedFace());
    }

    public BlockPlaceContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this(new UseOnContext(player, hand, hitResult));
    }

    @Override
    public BlockPos getClickedPos() { return placePos; }
}
