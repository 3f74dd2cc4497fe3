/*
 * Declares five blocks and a block item for each, and registers all of them in static field
 * initializers, so they enter the game registries when the class is first initialized. Each block
 * copies the full properties of a vanilla block and then overrides its id and its map colour.
 * register() creates nothing itself: calling it forces that initialization and adds the five items
 * to the natural blocks creative tab.
 */
package dev.tellenex.world;

import dev.tellenex.Tellenex;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.UntintedParticleLeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class WorldBlocks {
	/**
	 * The keys come first because static initializers run top to bottom; a block declared above
	 * its key would call setId with a null key.
	 */
	public static final ResourceKey<Block> WHITE_TURF_KEY = blockKey("white_turf");
	public static final ResourceKey<Block> WHITE_CHERRY_LOG_KEY = blockKey("white_cherry_log");
	public static final ResourceKey<Block> WHITE_CHERRY_LEAVES_KEY = blockKey("white_cherry_leaves");
	public static final ResourceKey<Block> WHITE_CHERRY_SAPLING_KEY = blockKey("white_cherry_sapling");
	public static final ResourceKey<Block> SOLAR_COVER_KEY = blockKey("solar_cover");

	/**
	 * ofFullCopy takes hardness, sound and other behaviour from pale moss, and setId gets the same
	 * key that Registry.register uses, so the properties carry the id the block is registered
	 * under.
	 */
	public static final Block WHITE_TURF = Registry.register(BuiltInRegistries.BLOCK, WHITE_TURF_KEY,
			new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.PALE_MOSS_BLOCK)
					.setId(WHITE_TURF_KEY)
					.mapColor(MapColor.SNOW)));
	/**
	 * RotatedPillarBlock gives the log an axis property, so it can lie along X, Y or Z like the
	 * cherry log it copies.
	 */
	public static final Block WHITE_CHERRY_LOG = Registry.register(BuiltInRegistries.BLOCK, WHITE_CHERRY_LOG_KEY,
			new RotatedPillarBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CHERRY_LOG)
					.setId(WHITE_CHERRY_LOG_KEY)
					.mapColor(MapColor.SNOW)));
	/**
	 * Copies cherry leaves but uses the untinted particle leaves class, so the leaves shed
	 * snowflake particles, which are used as given.
	 */
	public static final Block WHITE_CHERRY_LEAVES = Registry.register(BuiltInRegistries.BLOCK, WHITE_CHERRY_LEAVES_KEY,
			new UntintedParticleLeavesBlock(0.01f, ParticleTypes.SNOWFLAKE,
					BlockBehaviour.Properties.ofFullCopy(Blocks.CHERRY_LEAVES)
							.setId(WHITE_CHERRY_LEAVES_KEY)
							.mapColor(MapColor.SNOW)));
	public static final Block WHITE_CHERRY_SAPLING = Registry.register(BuiltInRegistries.BLOCK, WHITE_CHERRY_SAPLING_KEY,
			new WhiteCherrySaplingBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CHERRY_SAPLING)
					.setId(WHITE_CHERRY_SAPLING_KEY)
					.mapColor(MapColor.SNOW)));
	/**
	 * Copies yellow carpet, shows it orange on maps, and makes every state emit light level 3,
	 * since the lambda ignores the state it receives.
	 */
	public static final Block SOLAR_COVER = Registry.register(BuiltInRegistries.BLOCK, SOLAR_COVER_KEY,
			new CarpetBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CARPET.yellow())
					.setId(SOLAR_COVER_KEY)
					.mapColor(MapColor.COLOR_ORANGE)
					.lightLevel(state -> 3)));

	/**
	 * The item fields follow the blocks, so each block field is already set when it is passed in;
	 * each item path repeats its block's path, giving a block item the same id as its block.
	 */
	public static final Item WHITE_TURF_ITEM = registerBlockItem("white_turf", WHITE_TURF);
	public static final Item WHITE_CHERRY_LOG_ITEM = registerBlockItem("white_cherry_log", WHITE_CHERRY_LOG);
	public static final Item WHITE_CHERRY_LEAVES_ITEM = registerBlockItem("white_cherry_leaves", WHITE_CHERRY_LEAVES);
	public static final Item WHITE_CHERRY_SAPLING_ITEM = registerBlockItem("white_cherry_sapling", WHITE_CHERRY_SAPLING);
	public static final Item SOLAR_COVER_ITEM = registerBlockItem("solar_cover", SOLAR_COVER);

	private WorldBlocks() {
	}

	/**
	 * The lambda runs whenever the natural blocks tab builds its contents, and
	 * PARENT_AND_SEARCH_TABS lists each stack both in that tab and in creative search.
	 */
	public static void register() {
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.NATURAL_BLOCKS)
				.register(output -> {
					output.accept(new net.minecraft.world.item.ItemStack(WHITE_TURF_ITEM), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
					output.accept(new net.minecraft.world.item.ItemStack(WHITE_CHERRY_LOG_ITEM), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
					output.accept(new net.minecraft.world.item.ItemStack(WHITE_CHERRY_LEAVES_ITEM), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
					output.accept(new net.minecraft.world.item.ItemStack(WHITE_CHERRY_SAPLING_ITEM), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
					output.accept(new net.minecraft.world.item.ItemStack(SOLAR_COVER_ITEM), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
				});
	}

	/**
	 * Puts the path under the namespace of Tellenex.id, so "white_turf" becomes a key in the block
	 * registry.
	 */
	private static ResourceKey<Block> blockKey(String path) {
		return ResourceKey.create(Registries.BLOCK, Tellenex.id(path));
	}

	/**
	 * Builds a plain BlockItem, which lets players hold and place the block, with default
	 * properties (a stack limit of 64) under an item key made from the same path.
	 */
	private static Item registerBlockItem(String path, Block block) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Tellenex.id(path));
		return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, new Item.Properties().setId(key)));
	}
}
