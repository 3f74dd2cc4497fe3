/*
 * Registers the mod's items in static field initializers, so they exist as soon as the class is
 * first initialized, and sorts them into two vanilla creative tabs when register() runs. Material
 * items are plain Item instances built by simpleItem with a chosen stack limit and optional fire
 * resistance. Tool items come from factories passed through register, which sets a stack limit of
 * 1 before the factory sees the properties. register() then adds the materials to the ingredients
 * tab and the tools to the tools and utilities tab.
 */
package dev.tellenex.world;

import dev.tellenex.Tellenex;
import dev.tellenex.notes.FieldJournalItem;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

public final class WorldItems {
	/**
	 * The arguments are id, stack limit and fire resistance: BLOODSTONE stacks to 64 and survives
	 * fire and lava when dropped, while CRYO_STONE also stacks to 64 but burns.
	 */
	public static final Item BLOODSTONE = simpleItem("bloodstone", 64, true);
	public static final Item PALE_ECHO_CORE = simpleItem("pale_echo_core", 16, true);
	public static final Item CRYO_STONE = simpleItem("cryo_stone", 64, false);
	public static final Item ANCIENT_ICE = simpleItem("ancient_ice", 32, false);
	public static final Item ICE_ESSENCE = simpleItem("ice_essence", 16, true);
	/**
	 * A limit of 1 makes COLD_RESONATOR unstackable even though it is a plain item.
	 */
	public static final Item COLD_RESONATOR = simpleItem("cold_resonator", 1, true);
	public static final Item STRANGE_MUSHROOM = simpleItem("strange_mushroom", 32, false);
	public static final Item WHITE_FRAGMENT = simpleItem("white_fragment", 32, false);
	public static final Item SUN_GLASS_SHARD = simpleItem("sun_glass_shard", 32, false);
	public static final Item PETAL_CRYSTAL = simpleItem("petal_crystal", 32, false);
	public static final Item MYCELIAL_NODE = simpleItem("mycelial_node", 32, false);
	public static final Item GLACIAL_LENS = simpleItem("glacial_lens", 16, false);
	public static final Item WHITE_RESIN = simpleItem("white_resin", 32, false);
	public static final Item PALE_ECHO_FRAGMENT = simpleItem("pale_echo_fragment", 32, false);

	/**
	 * Each constructor reference gets properties that already hold the key and the one-per-stack
	 * limit, so these item classes take their id and stack size from what register passes in.
	 */
	public static final Item FIELD_JOURNAL = register(ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, Tellenex.id("field_journal")),
			FieldJournalItem::new);
	public static final Item SOLAR_SEXTANT = register(ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, Tellenex.id("solar_sextant")),
			SolarSextantItem::new);
	public static final Item PETAL_COMPASS = register(ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, Tellenex.id("petal_compass")),
			PetalCompassItem::new);
	public static final Item MYCELIAL_LOCATOR = register(ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, Tellenex.id("mycelial_locator")),
			MycelialLocatorItem::new);
	public static final Item CRYOGENIC_FINDER = register(ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, Tellenex.id("cryogenic_finder")),
			CryogenicFinderItem::new);
	public static final Item WHITE_RESONATOR = register(ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, Tellenex.id("white_resonator")),
			WhiteResonatorItem::new);
	public static final Item PALE_ECHOLOCATOR = register(ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, Tellenex.id("pale_echolocator")),
			PaleEcholocatorItem::new);

	private WorldItems() {
	}

	/**
	 * Two listeners, one per tab; acceptAll adds the stacks in list order with the given
	 * visibility, so this list order is the order players see for these entries.
	 */
	public static void register() {
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS)
				.register(output -> output.acceptAll(List.of(
						new net.minecraft.world.item.ItemStack(BLOODSTONE),
						new net.minecraft.world.item.ItemStack(PALE_ECHO_CORE),
						new net.minecraft.world.item.ItemStack(CRYO_STONE),
						new net.minecraft.world.item.ItemStack(ANCIENT_ICE),
						new net.minecraft.world.item.ItemStack(ICE_ESSENCE),
						new net.minecraft.world.item.ItemStack(COLD_RESONATOR),
						new net.minecraft.world.item.ItemStack(STRANGE_MUSHROOM),
						new net.minecraft.world.item.ItemStack(WHITE_FRAGMENT),
						new net.minecraft.world.item.ItemStack(SUN_GLASS_SHARD),
						new net.minecraft.world.item.ItemStack(PETAL_CRYSTAL),
						new net.minecraft.world.item.ItemStack(MYCELIAL_NODE),
						new net.minecraft.world.item.ItemStack(GLACIAL_LENS),
						new net.minecraft.world.item.ItemStack(WHITE_RESIN),
						new net.minecraft.world.item.ItemStack(PALE_ECHO_FRAGMENT)
				), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS));

		// FIELD_JOURNAL comes last in this tab even though it is declared before the other tools.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
				.register(output -> output.acceptAll(List.of(
						new net.minecraft.world.item.ItemStack(SOLAR_SEXTANT),
						new net.minecraft.world.item.ItemStack(PETAL_COMPASS),
						new net.minecraft.world.item.ItemStack(MYCELIAL_LOCATOR),
						new net.minecraft.world.item.ItemStack(CRYOGENIC_FINDER),
						new net.minecraft.world.item.ItemStack(WHITE_RESONATOR),
						new net.minecraft.world.item.ItemStack(PALE_ECHOLOCATOR),
						new net.minecraft.world.item.ItemStack(FIELD_JOURNAL)
				), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS));
	}

	private static Item locator(String id, RemoteIslandType target) {
		ResourceKey<Item> key = ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, Tellenex.id(id));
		return register(key, properties -> new IslandLocatorItem(properties, target));
	}

	/**
	 * setId ties the properties to the key that is later registered, stacksTo sets the limit, and
	 * fireResistant is added only when asked; the same key object goes to both setId and
	 * Registry.register, so they name the same id.
	 */
	private static Item simpleItem(String id, int stackSize, boolean fireResistant) {
		ResourceKey<Item> key = ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, Tellenex.id(id));
		Item.Properties properties = new Item.Properties().setId(key).stacksTo(stackSize);
		if (fireResistant) {
			properties = properties.fireResistant();
		}
		return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties));
	}

	// Registers a non-stacking item built by the given factory.
	private static Item register(ResourceKey<Item> key, java.util.function.Function<Item.Properties, Item> factory) {
		// The factory receives the prepared properties and builds the item from them; the registry
		// then stores exactly the item the factory returned.
		Item item = factory.apply(new Item.Properties().setId(key).stacksTo(1));
		return Registry.register(BuiltInRegistries.ITEM, key, item);
	}
}
