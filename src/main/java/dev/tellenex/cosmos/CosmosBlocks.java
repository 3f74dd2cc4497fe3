/*
 * Registers two radiation-source blocks in the block registry while the class is statically
 * initialised, so calling the empty register() is enough to make them exist. Each block is built
 * from a key created first, and the key is passed both to setId and to Registry.register, so the
 * block's own id and its registry entry agree. Both blocks pair their physical properties with a
 * RadiationModel.Source value and have random ticks enabled.
 */
package dev.tellenex.cosmos;

import dev.tellenex.Tellenex;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class CosmosBlocks {
    /**
     * Created before the block because the properties need it in setId. Renaming one use without
     * the other would give a block whose id differs from its registry entry.
     */
    public static final ResourceKey<Block> METEORITE_BLOCK_KEY = ResourceKey.create(
            Registries.BLOCK,
            Tellenex.id("meteorite_block")
    );
    public static final ResourceKey<Block> METEORITE_ESSENCE_KEY = ResourceKey.create(
            Registries.BLOCK,
            Tellenex.id("meteorite_essence")
    );
    /**
     * Hardness 55 and blast resistance 1200. requiresCorrectToolForDrops means breaking it with
     * the wrong tool yields nothing.
     */
    public static final Block METEORITE_BLOCK = Registry.register(
            BuiltInRegistries.BLOCK,
            METEORITE_BLOCK_KEY,
            new RadiationSourceBlock(
                    BlockBehaviour.Properties.of()
                            .setId(METEORITE_BLOCK_KEY)
                            .mapColor(MapColor.COLOR_BLACK)
                            .requiresCorrectToolForDrops()
                            .randomTicks()
                            .strength(55.0f, 1200.0f)
                            .sound(SoundType.NETHERITE_BLOCK),
                    RadiationModel.Source.METEORITE
            )
    );
    /**
     * Slightly harder than the meteorite block. It glows at light level 15 and renders as emissive
     * in every state, because both lambdas ignore the state.
     */
    public static final Block METEORITE_ESSENCE = Registry.register(
            BuiltInRegistries.BLOCK,
            METEORITE_ESSENCE_KEY,
            new RadiationSourceBlock(
                    BlockBehaviour.Properties.of()
                            .setId(METEORITE_ESSENCE_KEY)
                            .mapColor(MapColor.COLOR_BLUE)
                            .requiresCorrectToolForDrops()
                            .randomTicks()
                            .strength(60.0f, 1200.0f)
                            .lightLevel(state -> 15)
                            .emissiveRendering(state -> true)
                            .sound(SoundType.AMETHYST),
                    RadiationModel.Source.ESSENCE
            )
    );

    private CosmosBlocks() {
    }

    /**
     * The body is empty. Calling it still triggers class initialisation, which runs the static
     * registrations above.
     */
    public static void register() {
    }
}
