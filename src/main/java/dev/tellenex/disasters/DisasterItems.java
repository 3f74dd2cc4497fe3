/*
 * Registers the blood residue item, stacking to 16, the first time the class is loaded. register()
 * both triggers that loading and adds the item to the ingredients creative tab.
 */
package dev.tellenex.disasters;

import dev.tellenex.Tellenex;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class DisasterItems {
    public static final ResourceKey<Item> BLOOD_RESIDUE_KEY = ResourceKey.create(
            Registries.ITEM,
            Tellenex.id("blood_residue"));

    public static final Item BLOOD_RESIDUE = Registry.register(
            BuiltInRegistries.ITEM,
            BLOOD_RESIDUE_KEY,
            new Item(new Item.Properties().setId(BLOOD_RESIDUE_KEY).stacksTo(16)));

    private DisasterItems() {
    }

    /**
     * Each call adds another listener for the tab, so calling register more than once would list
     * the item more than once.
     */
    public static void register() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS)
                .register(output -> output.accept(
                        new ItemStack(BLOOD_RESIDUE),
                        CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS));
    }
}
