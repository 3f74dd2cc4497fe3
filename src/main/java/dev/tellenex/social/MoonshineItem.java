package dev.tellenex.social;

import dev.tellenex.Tellenex;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * On the server, drinking raises the drinker's drunkenness by one level through
 * AdminItemService, which applies the effects and tells the client.
 */
public final class MoonshineItem extends Item {
    public MoonshineItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // Base handling runs on both sides and leaves the empty bottle. Only server players get
        // drunk.
        ItemStack result = super.finishUsingItem(stack, level, livingEntity);
        if (!level.isClientSide() && livingEntity instanceof ServerPlayer player) {
            Tellenex.runtime().context().services().require(AdminItemService.class).drinkMoonshine(player);
        }
        return result;
    }
}
