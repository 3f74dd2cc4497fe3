/*
 * Registers the thermometer block in the block registry as a static initializer runs. register()
 * is empty, so calling it only forces class loading and with it this registration.
 */
package dev.tellenex.climate;

import dev.tellenex.Tellenex;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class ClimateBlocks {
	/**
	 * The same key is given to both the registry and the block properties through setId, so the
	 * two ids match.
	 */
	public static final ResourceKey<Block> THERMOMETER_BLOCK_KEY = ResourceKey.create(
			Registries.BLOCK,
			Tellenex.id("thermometer_block")
	);
	public static final Block THERMOMETER_BLOCK = Registry.register(
			BuiltInRegistries.BLOCK,
			THERMOMETER_BLOCK_KEY,
			new ThermometerBlock(BlockBehaviour.Properties.of()
					.setId(THERMOMETER_BLOCK_KEY)
					.mapColor(MapColor.COLOR_ORANGE)
					.strength(1.5F)
					.sound(SoundType.COPPER))
	);

	private ClimateBlocks() {}

	public static void register() {}
}
