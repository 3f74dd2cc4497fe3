// Stand-in for Minecraft's FlintAndSteelItem: lights an unlit campfire, else sets fire on the clicked face, or a Nether portal when that spot is inside an empty obsidian frame.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.PortalShape;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }

    /** Each light takes one point of durability. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        BlockState state = level.getBlockState(clicked);
        // This stub lights any unlit campfire, even a waterlogged one, unlike the game, which
        // refuses waterlogged campfires and also lights candles.
        if (state.getBlock() instanceof CampfireBlock && !state.getValue(CampfireBlock.LIT)) {
            level.setBlock(clicked, state.setValue(CampfireBlock.LIT, true), Block.UPDATE_ALL);
        } else {
            BlockPos fire = clicked.relative(context.getClickedFace());
            if (!level.getBlockState(fire).isAir()) {
                return InteractionResult.FAIL;
            }
            // A portal forms here in any level, unlike the game, which only lights one in the
            // Overworld or the Nether.
            Optional<PortalShape> portal = PortalShape.findEmptyPortalShape(level, fire, Direction.Axis.X)
                    .or(() -> PortalShape.findEmptyPortalShape(level, fire, Direction.Axis.Z));
            if (portal.isPresent()) {
                portal.get().createPortalBlocks(level);
            } else {
                // This stub always sets plain fire, unlike the game, which sets soul fire on soul
                // sand or soul soil.
                level.setBlock(fire, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (context.getPlayer() != null) {
            context.getItemInHand().hurtAndBreak(1, context.getPlayer(), context.getHand());
        }
        return InteractionResult.SUCCESS;
    }
}
