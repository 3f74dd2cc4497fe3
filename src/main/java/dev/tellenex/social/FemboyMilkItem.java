/*
 * Drinkable item that, when finished on the server, heals 4 health points, removes harmful effects
 * except infection and wetness, and grants one random effect from a fixed beneficial table. On the
 * client only the base finish logic runs, so effect changes happen once, server-side.
 */
package dev.tellenex.social;

import dev.tellenex.climate.TellenexEffects;
import dev.tellenex.disease.DiseaseEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class FemboyMilkItem extends Item {
    /**
     * Durations are ticks at 20 per second: 120 s for speed, haste and jump boost, 45 s
     * resistance, 180 s night vision and 10 s regeneration, all at amplifier 0, which is level I.
     */
    private static final List<EffectChoice> POSITIVE_EFFECTS = List.of(
            new EffectChoice(MobEffects.SPEED, 20 * 120, 0),
            new EffectChoice(MobEffects.HASTE, 20 * 120, 0),
            new EffectChoice(MobEffects.JUMP_BOOST, 20 * 120, 0),
            new EffectChoice(MobEffects.RESISTANCE, 20 * 45, 0),
            new EffectChoice(MobEffects.NIGHT_VISION, 20 * 180, 0),
            new EffectChoice(MobEffects.REGENERATION, 10 * 20, 0)
    );

    public FemboyMilkItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // The base call runs first, so the stack is consumed and its result returned whatever the
        // effect handling below does.
        ItemStack result = super.finishUsingItem(stack, level, livingEntity);
        if (!level.isClientSide()) {
            livingEntity.heal(4.0F);
            // Loops over a copy because removeEffect changes the live effect collection while it
            // is being walked.
            for (MobEffectInstance effect : new ArrayList<>(livingEntity.getActiveEffects())) {
                Holder<MobEffect> effectType = effect.getEffect();
                // Beneficial and neutral effects stay, and the two mod effects are spared even
                // though they are harmful.
                if (effectType.value().getCategory() != MobEffectCategory.HARMFUL
                        || effectType.equals(DiseaseEffects.INFECTION)
                        || effectType.equals(TellenexEffects.WET)) {
                    continue;
                }
                livingEntity.removeEffect(effectType);
            }
            // nextInt(6) yields 0 to 5, so each table entry is equally likely; an adjustment of 0
            // keeps the listed amplifier.
            POSITIVE_EFFECTS.get(livingEntity.getRandom().nextInt(POSITIVE_EFFECTS.size())).apply(livingEntity, 0);
        }
        return result;
    }

    record EffectChoice(Holder<MobEffect> effect, int durationTicks, int amplifier) {
        /**
         * The adjustment is added to the base amplifier and clamped at 0, so -1 on an amplifier 0
         * entry still gives level I; the flags are ambient false, particles shown, icon shown.
         */
        void apply(LivingEntity entity, int amplifierAdjustment) {
            entity.addEffect(new MobEffectInstance(
                    effect,
                    durationTicks,
                    Math.max(0, amplifier + amplifierAdjustment),
                    false,
                    true,
                    true
            ));
        }
    }
}
