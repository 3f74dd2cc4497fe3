/*
 * Registers four climate items in the item registry as a static initializer runs. Both
 * thermometers stack to 1 through the default overload, the thermometer block item to 64, and the
 * ice pack to 16. The ice pack is also a food with no nutrition or saturation that can be eaten
 * even when not hungry. register() adds the items to the tools-and-utilities and food-and-drinks
 * creative tabs. The items themselves exist as soon as the class loads.
 */
package dev.tellenex.climate;

import dev.tellenex.Tellenex;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumables;

public final class ClimateItems {
	public static final ResourceKey<Item> THERMOMETER_KEY = key("thermometer");
	public static final ResourceKey<Item> ADVANCED_THERMOMETER_KEY = key("advanced_thermometer");
	/**
	 * This key uses the same path as ClimateBlocks.THERMOMETER_BLOCK_KEY, but in the item
	 * registry.
	 */
	public static final ResourceKey<Item> THERMOMETER_BLOCK_KEY = key("thermometer_block");
	public static final ResourceKey<Item> ICE_PACK_KEY = key("ice_pack");

	public static final Item THERMOMETER = register(
			THERMOMETER_KEY,
			properties -> new ThermometerItem(properties, false)
	);

	public static final Item ADVANCED_THERMOMETER = register(
			ADVANCED_THERMOMETER_KEY,
			properties -> new ThermometerItem(properties, true)
	);

	/**
	 * Reading ClimateBlocks.THERMOMETER_BLOCK here loads ClimateBlocks first if needed, so the
	 * block is registered before its item.
	 */
	public static final Item THERMOMETER_BLOCK = register(
			THERMOMETER_BLOCK_KEY,
			properties -> new BlockItem(ClimateBlocks.THERMOMETER_BLOCK, properties),
			64
	);

	public static final Item ICE_PACK = register(
			ICE_PACK_KEY,
			properties -> new IcePackItem(properties.food(
					new FoodProperties(0, 0.0F, true),
					Consumables.DEFAULT_FOOD
			)),
			16
	);

	private ClimateItems() {
	}

	public static void register() {
		// These listeners run whenever the tab contents are built, not at registration time.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
				.register(output -> {
					output.accept(
							new ItemStack(THERMOMETER),
							CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
					);
					output.accept(
							new ItemStack(ADVANCED_THERMOMETER),
							CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
					);
					output.accept(
							new ItemStack(THERMOMETER_BLOCK),
							CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
					);
				});
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FOOD_AND_DRINKS)
				.register(output -> output.accept(
						new ItemStack(ICE_PACK),
						CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
				));
	}

	private static ResourceKey<Item> key(String path) {
		return ResourceKey.create(Registries.ITEM, Tellenex.id(path));
	}

	private static Item register(
			ResourceKey<Item> key,
			Function<Item.Properties, Item> factory
	) {
		// Items that give no size get a stack size of 1.
		return register(key, factory, 1);
	}

	private static Item register(
			ResourceKey<Item> key,
			Function<Item.Properties, Item> factory,
			int stackSize
	) {
		// The id is set on the properties before the factory runs, so the constructed item
		// receives properties that already carry its key.
		Item item = factory.apply(new Item.Properties()
				.setId(key)
				.stacksTo(stackSize));
		return Registry.register(BuiltInRegistries.ITEM, key, item);
	}
}
