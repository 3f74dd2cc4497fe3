// Stand-in for Minecraft's BoneMealItem: used on a sapling, it advances the sapling's growth and is used up.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos position = context.getClickedPos();
        BlockState state = context.getLevel().getBlockState(position);
        // Only saplings react here; Minecraft takes any bonemealable block, and a sapling advances
        // only on a random chance.
        if (!(state.getBlock() instanceof SaplingBlock sapling)) {
            return InteractionResult.PASS;
        }
        if (context.getLevel() instanceof ServerLevel level) {
            sapling.advanceTree(level, position, state, level.getRandom());
        }
        if (context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials()) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
