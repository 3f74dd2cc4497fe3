/*
 * Registers three items when the class is first loaded and places them in two vanilla creative
 * tabs. Each static field runs the private register helper, which builds a registry key, hands the
 * factory properties already carrying that key, and stores the registered item. Calling the public
 * register method loads the class, so all three fields exist before the tab listeners refer to
 * them. The sample stacks to 16 and both medicines stack to 4.
 */
package dev.tellenex.disease;

import dev.tellenex.Tellenex;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Registers disease-related items and adds them to vanilla creative tabs. */
public final class DiseaseItems {
    /** Biological sample ingredient. */
    public static final Item ACTIVE_BIOLOGICAL_SAMPLE = register(
            "active_biological_sample",
            properties -> new Item(properties.stacksTo(16)));

    /** Medicine that treats infection. */
    public static final Item INFECTION_MEDICINE = register(
            "infection_medicine",
            properties -> new MedicineItem(properties.stacksTo(4), DiseaseType.INFECTION));

    /** Medicine that treats radiation sickness. */
    public static final Item RADIATION_MEDICINE = register(
            "radiation_medicine",
            properties -> new MedicineItem(properties.stacksTo(4), DiseaseType.RADIATION_SICKNESS));

    private DiseaseItems() {
        // Static access is deliberate.
    }

    /** Loads item registries and creative-tab integrations safely. */
    public static void register() {
        // The sample joins the ingredients tab and also shows in search results.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(output ->
                output.accept(new ItemStack(ACTIVE_BIOLOGICAL_SAMPLE), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS));
        // Both medicines go into the food and drinks tab in list order, infection first.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FOOD_AND_DRINKS).register(output ->
                output.acceptAll(List.of(
                        new ItemStack(INFECTION_MEDICINE),
                        new ItemStack(RADIATION_MEDICINE)
                ), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS));
    }

    /**
     * The factory only adds item-specific settings such as stack size; the id is already set on
     * the properties it receives.
     */
    private static Item register(String id, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Tellenex.id(id));
        // Setting the key before the factory runs means the item's properties and its registry
        // entry share one key.
        Item item = factory.apply(new Item.Properties().setId(key));
        // The registered item is returned so each static field holds exactly the registered
        // instance.
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }
}
