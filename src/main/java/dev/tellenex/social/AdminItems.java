/*
 * Registers the mod's items, a data component for restraint ownership and a cream recipe
 * serializer, all in static initializers that run once when this class is first loaded. register()
 * only adds finished items to the food and combat creative tabs, and using it also loads the
 * class. Each item is built from properties that already carry its registry key, and is then
 * registered under that same key.
 */
package dev.tellenex.social;

import com.mojang.serialization.MapCodec;

import dev.tellenex.Tellenex;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;

public final class AdminItems {
    /**
     * Persistent so the value is saved with the stack, network-synchronized so clients receive it,
     * and its encoded form is cached.
     */
    public static final DataComponentType<RestraintOwnerData> RESTRAINT_OWNER = Registry.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Tellenex.id("restraint_owner"),
        DataComponentType.<RestraintOwnerData>builder()
            .persistent(RestraintOwnerData.CODEC)
            .networkSynchronized(RestraintOwnerData.STREAM_CODEC)
            .cacheEncoding()
            .build()
    );

    /**
     * Drinkable in stacks of one, can be drunk even at full hunger, and leaves a bucket both after
     * drinking and when used as a crafting ingredient.
     */
    public static final Item FEMBOY_MILK = register("femboy_milk", properties -> new FemboyMilkItem(properties
        .stacksTo(1)
        .food(new FoodProperties(2, 1.2F, true), Consumables.DEFAULT_DRINK)
        .usingConvertsTo(Items.BUCKET)
        .craftRemainder(Items.BUCKET)));

    /**
     * Stacks to eight, can be eaten at full hunger, and leaves a bowl after eating.
     */
    public static final Item FEMBOY_CREAM = register("femboy_cream", properties -> new FemboyCreamItem(properties
        .stacksTo(8)
        .food(new FoodProperties(4, 2.4F, true), Consumables.DEFAULT_FOOD)
        .usingConvertsTo(Items.BOWL)));

    /**
     * Worn in the leggings slot with leather armor values.
     */
    public static final Item STOCKINGS = register("stockings", properties -> new Item(properties
        .stacksTo(1)
        .humanoidArmor(ArmorMaterials.LEATHER, ArmorType.LEGGINGS)));

    public static final Item GLORIOUS_END = register("glorious_end", properties -> new GloriousEndItem(properties
        .stacksTo(1)
        .durability(512)
        .enchantable(12)));

    public static final Item TESLA_STAFF = register("tesla_staff", properties -> new TeslaStaffItem(properties
        .stacksTo(1)
        .durability(384)
        .enchantable(12)));

    public static final Item MOONSHINE = register("moonshine", properties -> new MoonshineItem(properties
        .stacksTo(16)
        .food(new FoodProperties(0, 0.0F, true), Consumables.DEFAULT_DRINK)
        .usingConvertsTo(Items.GLASS_BOTTLE)));

    /**
     * Starts with the dye color 0x18181B as its default component.
     */
    public static final Item COLLAR = register("collar", properties -> new RestraintItem(properties
        .stacksTo(1)
        .enchantable(24)
        .component(DataComponents.DYED_COLOR, new DyedItemColor(0x18181B))));

    public static final Item HANDCUFFS = register("handcuffs", properties -> new RestraintItem(properties
        .stacksTo(1)));

    public static final Item RESTRAINT_KEY = register("restraint_key", properties -> new Item(properties
        .stacksTo(1)
        .durability(128)));

    public static final Item LOCKPICK = register("lockpick", properties -> new Item(properties
        .stacksTo(1)
        .durability(8)));

    /**
     * The recipe has no fields: the map codec builds a fresh instance on each decode, and the
     * stream codec yields the one instance created here.
     */
    public static final RecipeSerializer<FemboyCreamRecipe> FEMBOY_CREAM_RECIPE = Registry.register(
        BuiltInRegistries.RECIPE_SERIALIZER,
        Tellenex.id("femboy_cream"),
        new RecipeSerializer<>(MapCodec.unit(FemboyCreamRecipe::new), StreamCodec.unit(new FemboyCreamRecipe()))
    );

    private AdminItems() {
    }

    public static void register() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FOOD_AND_DRINKS).register(entries -> entries.acceptAll(java.util.List.of(
            new ItemStack(FEMBOY_MILK),
            new ItemStack(FEMBOY_CREAM),
            new ItemStack(MOONSHINE)
        )));
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).register(entries -> entries.acceptAll(java.util.List.of(
            new ItemStack(STOCKINGS),
            new ItemStack(GLORIOUS_END),
            new ItemStack(TESLA_STAFF),
            new ItemStack(COLLAR),
            new ItemStack(HANDCUFFS),
            new ItemStack(RESTRAINT_KEY),
            new ItemStack(LOCKPICK)
        )));
    }

    /**
     * The properties must carry the item's key through setId before the item is built, so the key
     * is made first and reused for registration.
     */
    private static Item register(String id, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Tellenex.id(id));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key)));
    }
}
