/*
 * Registers the harmful radiation mob effect during static initialisation and exposes it as a
 * Holder, the form effect APIs take. register() only forces that initialisation.
 */
package dev.tellenex.cosmos;

import dev.tellenex.Tellenex;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class CosmosEffects {
    public static final Holder<MobEffect> RADIATION = Registry.registerForHolder(
            BuiltInRegistries.MOB_EFFECT,
            Tellenex.id("radiation"),
            new RadiationEffect()
    );

    private CosmosEffects() {
    }

    public static void register() {
    }

    private static final class RadiationEffect extends MobEffect {
        private RadiationEffect() {
            // The effect is harmful, and 0x2f7bff is the effect's colour given as packed RGB.
            super(MobEffectCategory.HARMFUL, 0x2f7bff);
        }
    }
}
