// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under the minecraft namespace.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item SPRUCE_PLANKS = register("spruce_planks");
    public static final Item BIRCH_PLANKS = register("birch_planks");
    public static final Item JUNGLE_PLANKS = register("jungle_planks");
    public static final Item ACACIA_PLANKS = register("acacia_planks");
    public static final Item CHERRY_PLANKS = register("cherry_planks");
    public static final Item DARK_OAK_PLANKS = register("dark_oak_planks");
    public static final Item PALE_OAK_PLANKS = register("pale_oak_planks");
    public static final Item MANGROVE_PLANKS = register("mangrove_planks");
    public static final Item BAMBOO_PLANKS = register("bamboo_planks");
    public static final Item STICK = register("stick");
    public static final Item SUGAR = register("sugar");
    public static final Item BOWL = register("bowl");
    public static final Item BUCKET = register("bucket", Item::new, new Item.Properties().stacksTo(16));
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item COMPASS = register("compass");
    public static final Item RECOVERY_COMPASS = register("recovery_compass");
    public static final Item ENDER_EYE = register("ender_eye", EnderEyeItem::new, new Item.Properties());
    public static final Item FIRE_CHARGE = register("fire_charge");
    public static final Item WIND_CHARGE = register("wind_charge");
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", FlintAndSteelItem::new, new Item.Properties().durability(64));
    public static final Item CAMPFIRE = register("campfire", properties -> new BlockItem(Blocks.CAMPFIRE, properties), new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new, new Item.Properties());
    public static final Item LEAD = register("lead");
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull");
    public static final Item WRITTEN_BOOK = register("written_book", WrittenBookItem::new, new Item.Properties().stacksTo(16));
    /**
     * The boat is a plain Item here, so using it places nothing, unlike the game's oak boat, which
     * places a boat.
     */
    public static final Item OAK_BOAT = register("oak_boat", Item::new, new Item.Properties().stacksTo(1));
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorType.HELMET);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorType.CHESTPLATE);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorType.LEGGINGS);
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorType.BOOTS);

    private Items() {
    }

    private static Item armor(String name, ArmorType type) {
        return register(name, Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.LEATHER, type));
    }

    /**
     * This stub builds a plain Item with no use behaviour, unlike the game, which gives fire
     * charge, wind charge, lead, compass and glass bottle their own item classes.
     */
    private static Item register(String name) {
        return register(name, Item::new, new Item.Properties());
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
