/*
 * Creates and registers the blood-tainted water block the first time the class is loaded, copying
 * water's properties but with a red map color and no occlusion. register() does nothing itself;
 * calling it just forces that loading.
 */
package dev.tellenex.disasters;

import dev.tellenex.Tellenex;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class DisasterBlocks {
    public static final ResourceKey<Block> BLOOD_TAINTED_WATER_KEY = ResourceKey.create(
            Registries.BLOCK,
            Tellenex.id("blood_tainted_water"));

    /**
     * The same key is set on the properties and used for the registration, so the block and its
     * registry entry name the same id.
     */
    public static final Block BLOOD_TAINTED_WATER = Registry.register(
            BuiltInRegistries.BLOCK,
            BLOOD_TAINTED_WATER_KEY,
            new BloodTaintedWaterBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                    .setId(BLOOD_TAINTED_WATER_KEY)
                    .mapColor(MapColor.COLOR_RED)
                    .noOcclusion()));

    private DisasterBlocks() {
    }

    public static void register() {
        // Loading this class registers the blocks through static initialization.
    }
}
