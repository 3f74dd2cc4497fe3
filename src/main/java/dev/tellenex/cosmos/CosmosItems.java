/*
 * Registers four items during static initialisation: a plain fire-resistant fragment, block items
 * for the two CosmosBlocks blocks, and a dosimeter that stacks to one. The block items read
 * CosmosBlocks fields, so initialising this class also initialises CosmosBlocks before those items
 * are built. register() adds Fabric creative-tab listeners that append each item to a vanilla tab.
 * The items show both in that tab and in creative search.
 */
package dev.tellenex.cosmos;

import dev.tellenex.Tellenex;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CosmosItems {
    /**
     * These item keys reuse the block paths but live in the item registry, so sharing a path with
     * a block key does not clash.
     */
    public static final ResourceKey<Item> METEORITE_FRAGMENT_KEY =
            ResourceKey.create(Registries.ITEM, Tellenex.id("meteorite_fragment"));
    public static final ResourceKey<Item> METEORITE_BLOCK_KEY =
            ResourceKey.create(Registries.ITEM, Tellenex.id("meteorite_block"));
    public static final ResourceKey<Item> METEORITE_ESSENCE_KEY =
            ResourceKey.create(Registries.ITEM, Tellenex.id("meteorite_essence"));
    public static final ResourceKey<Item> DOSIMETER_KEY =
            ResourceKey.create(Registries.ITEM, Tellenex.id("dosimeter"));
    public static final Item METEORITE_FRAGMENT = Registry.register(
            BuiltInRegistries.ITEM,
            METEORITE_FRAGMENT_KEY,
            new Item(new Item.Properties().setId(METEORITE_FRAGMENT_KEY).stacksTo(64).fireResistant())
    );
    /**
     * Reading CosmosBlocks.METEORITE_ESSENCE here initialises CosmosBlocks if it has not run yet.
     * That guarantees the block is registered before its item wraps it.
     */
    public static final Item METEORITE_ESSENCE = Registry.register(
            BuiltInRegistries.ITEM,
            METEORITE_ESSENCE_KEY,
            new BlockItem(
                    CosmosBlocks.METEORITE_ESSENCE,
                    new Item.Properties().setId(METEORITE_ESSENCE_KEY).stacksTo(64).fireResistant()
            )
    );
    public static final Item METEORITE_BLOCK = Registry.register(
            BuiltInRegistries.ITEM,
            METEORITE_BLOCK_KEY,
            new BlockItem(
                    CosmosBlocks.METEORITE_BLOCK,
                    new Item.Properties().setId(METEORITE_BLOCK_KEY).stacksTo(64).fireResistant()
            )
    );
    /**
     * stacksTo(1) keeps each dosimeter in its own slot. Unlike the meteorite items, it is not fire
     * resistant.
     */
    public static final Item DOSIMETER = Registry.register(
            BuiltInRegistries.ITEM,
            DOSIMETER_KEY,
            new DosimeterItem(new Item.Properties().setId(DOSIMETER_KEY).stacksTo(1))
    );

    private CosmosItems() {
    }

    /**
     * Calling this also initialises the class, so the static items exist before the listeners
     * below refer to them. Each listener runs when its tab's contents are built, not now.
     */
    public static void register() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(output -> output.accept(
                new ItemStack(METEORITE_FRAGMENT),
                CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
        ));
        // acceptAll keeps list order, so the block is listed before the essence.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.NATURAL_BLOCKS).register(output -> output.acceptAll(
                List.of(new ItemStack(METEORITE_BLOCK), new ItemStack(METEORITE_ESSENCE)),
                CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
        ));
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> output.accept(
                new ItemStack(DOSIMETER),
                CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
        ));
    }
}
