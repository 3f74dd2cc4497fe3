// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under minecraft ids.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers a handful of vanilla blocks under minecraft ids, many as plain Block where Minecraft
 * gives each its own class and behaviour.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, props().air().replaceable().noCollision());
    public static final Block STONE = register("stone", Block::new, props());
    public static final Block DEEPSLATE = register("deepslate", RotatedPillarBlock::new, props());
    public static final Block TUFF = register("tuff", Block::new, props());
    public static final Block CALCITE = register("calcite", Block::new, props());
    public static final Block BEDROCK = register("bedrock", Block::new, props());
    public static final Block COBBLESTONE = register("cobblestone", Block::new, props());
    public static final Block DIRT = register("dirt", Block::new, props());
    /**
     * A plain Block here; Minecraft's grass block is a GrassBlock that spreads and keeps a SNOWY
     * state.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, props().randomTicks());
    public static final Block PODZOL = register("podzol", Block::new, props());
    public static final Block MYCELIUM = register("mycelium", Block::new, props().randomTicks());
    public static final Block MUD = register("mud", Block::new, props());
    public static final Block CLAY = register("clay", Block::new, props());
    public static final Block GRAVEL = register("gravel", FallingBlock::new, props());
    public static final Block SAND = register("sand", FallingBlock::new, props());
    public static final Block RED_SAND = register("red_sand", FallingBlock::new, props());
    public static final Block SANDSTONE = register("sandstone", Block::new, props());
    public static final Block RED_SANDSTONE = register("red_sandstone", Block::new, props());
    public static final Block TERRACOTTA = register("terracotta", Block::new, props());
    /**
     * Minecraft has no such grouping: each dyed block is its own field, such as ORANGE_TERRACOTTA,
     * in sixteen colours rather than two.
     */
    public static final DyedBlocks DYED_TERRACOTTA = new DyedBlocks(
            register("orange_terracotta", Block::new, props()),
            register("yellow_terracotta", Block::new, props()));
    public static final DyedBlocks STAINED_GLASS = new DyedBlocks(
            register("orange_stained_glass", Block::new, props().noOcclusion()),
            register("yellow_stained_glass", Block::new, props().noOcclusion()));
    public static final DyedBlocks CARPET = new DyedBlocks(
            register("orange_carpet", CarpetBlock::new, props()),
            register("yellow_carpet", CarpetBlock::new, props()));
    public static final Block MOSS_CARPET = register("moss_carpet", CarpetBlock::new, props());
    public static final Block PALE_MOSS_BLOCK = register("pale_moss_block", Block::new, props());
    public static final Block OBSIDIAN = register("obsidian", Block::new, props());
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, props().lightLevel(state -> 10));
    public static final Block NETHERRACK = register("netherrack", Block::new, props());
    /** An ore the anti-xray and the x-ray heuristic know by its id. */
    public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, props());
    public static final Block BASALT = register("basalt", RotatedPillarBlock::new, props());
    public static final Block POLISHED_BASALT = register("polished_basalt", RotatedPillarBlock::new, props());
    public static final Block BLACKSTONE = register("blackstone", Block::new, props());
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", Block::new, props());
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, props().lightLevel(state -> 3));
    public static final Block ICE = register("ice", IceBlock::new, props().randomTicks().noOcclusion());
    public static final Block PACKED_ICE = register("packed_ice", Block::new, props());
    public static final Block BLUE_ICE = register("blue_ice", Block::new, props());
    public static final Block SNOW = register("snow", SnowLayerBlock::new, props().replaceable().noOcclusion());
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, props());
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, props().noCollision());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), props().replaceable().noCollision());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), props().replaceable().noCollision().lightLevel(state -> 15));
    /**
     * Plain blocks here, while Minecraft's fire and torches are FireBlock and TorchBlock kinds
     * with their own behaviour.
     */
    public static final Block FIRE = register("fire", Block::new, props().replaceable().noCollision().lightLevel(state -> 15));
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, props().replaceable().noCollision().lightLevel(state -> 10));
    public static final Block TORCH = register("torch", Block::new, props().noCollision().lightLevel(state -> 14));
    public static final Block WALL_TORCH = register("wall_torch", Block::new, props().noCollision().lightLevel(state -> 14));
    public static final Block SOUL_TORCH = register("soul_torch", Block::new, props().noCollision().lightLevel(state -> 10));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", Block::new, props().noCollision().lightLevel(state -> 10));
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new,
            props().noOcclusion().lightLevel(state -> state.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", CampfireBlock::new,
            props().noOcclusion().lightLevel(state -> state.getValue(CampfireBlock.LIT) ? 10 : 0));
    /**
     * Anonymous furnace blocks here; Minecraft registers FurnaceBlock, SmokerBlock and
     * BlastFurnaceBlock, each with its own block entity.
     */
    public static final Block FURNACE = register("furnace", Blocks::furnace, furnaceProps());
    public static final Block SMOKER = register("smoker", Blocks::furnace, furnaceProps());
    public static final Block BLAST_FURNACE = register("blast_furnace", Blocks::furnace, furnaceProps());
    public static final Block LECTERN = register("lectern", LecternBlock::new, props().noOcclusion());
    public static final Block END_PORTAL = register("end_portal", Block::new, props().noCollision().lightLevel(state -> 15));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", EndPortalFrameBlock::new, props().lightLevel(state -> 1));
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, props());
    public static final Block BIRCH_LOG = register("birch_log", RotatedPillarBlock::new, props());
    public static final Block CHERRY_LOG = register("cherry_log", RotatedPillarBlock::new, props());
    public static final Block OAK_LEAVES = register("oak_leaves", Blocks::leaves, props().noOcclusion().randomTicks());
    public static final Block BIRCH_LEAVES = register("birch_leaves", Blocks::leaves, props().noOcclusion().randomTicks());
    public static final Block CHERRY_LEAVES = register("cherry_leaves", Blocks::leaves, props().noOcclusion().randomTicks());
    public static final Block CHERRY_SAPLING = register("cherry_sapling", p -> new SaplingBlock(TreeGrower.CHERRY, p),
            props().noCollision().randomTicks());
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", Block::new, props().noOcclusion());
    public static final Block SHORT_GRASS = register("short_grass", Block::new, props().replaceable().noCollision());
    public static final Block PINK_PETALS = register("pink_petals", Block::new, props().replaceable().noCollision());
    /**
     * Plain blocks here; Minecraft's flowers are FlowerBlock, which needs soil below to stay.
     */
    public static final Block DANDELION = register("dandelion", Block::new, props().noCollision());
    public static final Block POPPY = register("poppy", Block::new, props().noCollision());
    public static final Block AZURE_BLUET = register("azure_bluet", Block::new, props().noCollision());
    public static final Block OXEYE_DAISY = register("oxeye_daisy", Block::new, props().noCollision());
    public static final Block CORNFLOWER = register("cornflower", Block::new, props().noCollision());
    public static final Block PINK_TULIP = register("pink_tulip", Block::new, props().noCollision());
    /** Not named by the mod: what a nether portal frame is filled with. */
    public static final Block NETHER_PORTAL = register("nether_portal", Block::new, props().noCollision().lightLevel(state -> 11));
    /** Not named by the mod: the one fence and bed that fill the FENCES and BEDS tags the mod checks. */
    public static final Block OAK_FENCE = register("oak_fence", Block::new, props().noOcclusion());
    /**
     * Plain Block here; Minecraft's bed is a BedBlock with parts and a block entity, and its oak
     * fence is a FenceBlock.
     */
    public static final Block RED_BED = register("red_bed", Block::new, props().noOcclusion());

    private Blocks() {
    }

    /** The dyed variants of one block kind that the mod names. */
    public record DyedBlocks(Block orange, Block yellow) {
    }

    /**
     * Registrations here chain only air, replaceable, collision, occlusion, light and random-tick
     * settings, while Minecraft's also set strength, sound and map colour.
     */
    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static BlockBehaviour.Properties furnaceProps() {
        return props().lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0);
    }

    private static Block furnace(BlockBehaviour.Properties properties) {
        return new AbstractFurnaceBlock(properties) {
        };
    }

    private static Block leaves(BlockBehaviour.Properties properties) {
        return new LeavesBlock(properties) {
        };
    }

    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
