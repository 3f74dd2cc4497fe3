/*
 * Food whose finished use, on the server only, applies one effect picked at random from a fixed
 * list, or two different effects from the list with the argument -1 on a 5% roll.
 */
package dev.tellenex.social;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class FemboyCreamItem extends Item {
    /**
     * Durations are in ticks, so 30 * 60 is 1800 ticks and 480 * 20 is 9600.
     */
    private static final java.util.List<FemboyMilkItem.EffectChoice> POSITIVE_EFFECTS = java.util.List.of(
        new FemboyMilkItem.EffectChoice(MobEffects.SPEED, 30 * 60, 1),
        new FemboyMilkItem.EffectChoice(MobEffects.HASTE, 30 * 60, 1),
        new FemboyMilkItem.EffectChoice(MobEffects.STRENGTH, 30 * 60, 0),
        new FemboyMilkItem.EffectChoice(MobEffects.RESISTANCE, 40 * 60, 0),
        new FemboyMilkItem.EffectChoice(MobEffects.REGENERATION, 30 * 20, 0),
        new FemboyMilkItem.EffectChoice(MobEffects.FIRE_RESISTANCE, 180 * 20, 0),
        new FemboyMilkItem.EffectChoice(MobEffects.NIGHT_VISION, 480 * 20, 0),
        new FemboyMilkItem.EffectChoice(MobEffects.LUCK, 300 * 20, 1)
    );

    public FemboyCreamItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity) {
        ItemStack result = super.finishUsingItem(stack, level, entity);
        if (level.isClientSide()) {
            return result;
        }

        // Shuffling a copy, seeded from the entity's random, and taking the first two entries
        // always gives two different effects.
        if (entity.getRandom().nextFloat() < 0.05F) {
            java.util.List<FemboyMilkItem.EffectChoice> choices = new java.util.ArrayList<>(POSITIVE_EFFECTS);
            java.util.Collections.shuffle(choices, new java.util.Random(entity.getRandom().nextLong()));
            choices.get(0).apply(entity, -1);
            choices.get(1).apply(entity, -1);
        } else {
            // A single effect picked uniformly from the list.
            POSITIVE_EFFECTS.get(entity.getRandom().nextInt(POSITIVE_EFFECTS.size())).apply(entity, 0);
        }
        return result;
    }
}
