/*
 * Restraint item whose tooltip adds the stored owner's name in gray when the stack carries
 * restraint owner data; stacks without it get no extra line.
 */
package dev.tellenex.social;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

final class RestraintItem extends Item {
    RestraintItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> tooltip,
            TooltipFlag flag
    ) {
        // This is the same RESTRAINT_OWNER component that the status command reads for the collar
        // owner and the captor.
        RestraintOwnerData owner = stack.get(AdminItems.RESTRAINT_OWNER);
        if (owner != null) {
            tooltip.accept(Component.translatable("item.tellenex.restraint_owner", owner.ownerName())
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
