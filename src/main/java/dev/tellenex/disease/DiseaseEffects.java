package dev.tellenex.disease;

import dev.tellenex.Tellenex;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Registers disease mob effects without replacing vanilla effects. */
public final class DiseaseEffects {
    /** Infection mob effect. */
    public static final Holder<MobEffect> INFECTION = Registry.registerForHolder(
            BuiltInRegistries.MOB_EFFECT,
            Tellenex.id("infection"),
            new InfectionEffect());

    /**
     * INFECTION is registered by this class's static initializer, so the empty register() only has
     * to be called once to load the class. Renaming the id changes the registry key.
     */
    private DiseaseEffects() {
        // Static access is deliberate.
    }

    /** Loads safely during common initialization. */
    public static void register() {
    }

    /** Harmful effect marking an infected player. */
    private static final class InfectionEffect extends MobEffect {
        private InfectionEffect() {
            // Harmful category. The integer is the effect's color argument to MobEffect.
            super(MobEffectCategory.HARMFUL, 0x759B4A);
        }
    }
}
