/*
 * Registers four mob effects, each with a display color and a harmful or beneficial category, as a
 * static initializer runs. register() is empty, so calling it only forces this class to load.
 */
package dev.tellenex.climate;

import dev.tellenex.Tellenex;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TellenexEffects {
	public static final Holder<MobEffect> WET = register(
			"wet",
			0x3F8FD2,
			MobEffectCategory.HARMFUL
	);

	public static final Holder<MobEffect> FREEZING = register(
			"freezing",
			0xA9E8F5,
			MobEffectCategory.HARMFUL
	);

	public static final Holder<MobEffect> OVERHEATING = register(
			"overheating",
			0xF26A21,
			MobEffectCategory.HARMFUL
	);

	public static final Holder<MobEffect> COOLING = register(
			"cooling",
			0x74D9F5,
			MobEffectCategory.BENEFICIAL
	);

	private TellenexEffects() {}

	public static void register() {}

	private static Holder<MobEffect> register(
			String id,
			int color,
			MobEffectCategory category
	) {
		// registerForHolder returns the registry holder, which is the form these fields expose.
		return Registry.registerForHolder(
				BuiltInRegistries.MOB_EFFECT,
				Tellenex.id(id),
				new EnvironmentalEffect(
						category,
						color
				)
		);
	}

	/**
	 * This subclass adds nothing beyond passing its category and color to MobEffect.
	 */
	private static final class EnvironmentalEffect extends MobEffect {
		private EnvironmentalEffect(
				MobEffectCategory category,
				int color
		) {
			super(category, color);
		}
	}
}
