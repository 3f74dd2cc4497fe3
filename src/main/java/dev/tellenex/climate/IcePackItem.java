package dev.tellenex.climate;

import dev.tellenex.Tellenex;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * On the server, eating an ice pack gives Cooling for CoolingEffectModel.DURATION_TICKS and clears
 * the eater's heat exposure.
 */
public final class IcePackItem extends Item {
    public IcePackItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // Base handling runs on both sides and consumes the pack. The cooling runs only on the
        // server.
        ItemStack result = super.finishUsingItem(stack, level, livingEntity);
        if (!level.isClientSide()) {
            livingEntity.addEffect(new MobEffectInstance(TellenexEffects.COOLING, CoolingEffectModel.DURATION_TICKS));
            if (livingEntity instanceof ServerPlayer player) {
                Tellenex.runtime().context().services().require(PlayerClimateStateService.class)
                        .resetHeatExposure(player.getUUID());
            }
        }
        return result;
    }
}
