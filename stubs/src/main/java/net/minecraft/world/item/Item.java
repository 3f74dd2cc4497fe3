// Stand-in for Minecraft's Item: an item kind with its properties (id, stack size, durability, food, armour slot, components) and the use/finish-use hooks.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.Level;

public class Item {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public ResourceKey<Item> getId() { return properties.id; }

    public String getDescriptionId() {
        // This stub gives a placeholder key for an item without an id, unlike the game, which
        // refuses to build an item whose id is not set.
        return properties.id == null ? "item.unregistered"
                : "item." + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath();
    }

    public Component getName() { return Component.translatable(getDescriptionId()); }
    public int getDefaultMaxStackSize() { return properties.maxStackSize; }
    public int getMaxDamage() { return properties.maxDamage; }
    public FoodProperties getFood() { return properties.food; }
    public Consumable getConsumable() { return properties.consumable; }
    public Item getUsingConvertsTo() { return properties.usingConvertsTo; }
    public Item getCraftingRemainder() { return properties.craftRemainder; }
    public int getEnchantmentValue() { return properties.enchantable; }
    public boolean isFireResistant() { return properties.fireResistant; }
    public EquipmentSlot getEquipmentSlot() { return properties.armorType == null ? null : properties.armorType.getSlot(); }
    public ArmorMaterial getArmorMaterial() { return properties.armorMaterial; }

    /** The components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> defaultComponents() { return properties.components; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** Food and drink start being used; other items do nothing by default. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Food starts being eaten here even when the player is full, unlike the game, which only
        // allows that for food that can always be eaten.
        if (properties.consumable != null) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        // Armour in hand is put on, swapping with what was worn in its slot.
        if (getEquipmentSlot() != null) {
            ItemStack worn = player.getItemBySlot(getEquipmentSlot());
            player.setItemSlot(getEquipmentSlot(), player.getItemInHand(hand));
            player.setItemInHand(hand, worn);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Eats or drinks one of the stack and gives back what it turns into. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (properties.consumable == null) {
            return stack;
        }
        boolean infinite = entity instanceof Player player && player.hasInfiniteMaterials();
        if (properties.food != null && entity instanceof Player player) {
            player.getFoodData().eat(properties.food);
        }
        if (!infinite) {
            stack.shrink(1);
        }
        // A creative player gets nothing back here, unlike the game, which adds the converted item
        // to their inventory when they don't already hold one.
        if (properties.usingConvertsTo == null || infinite) {
            return stack;
        }
        ItemStack converted = new ItemStack(properties.usingConvertsTo);
        if (stack.isEmpty()) {
            return converted;
        }
        if (entity instanceof Player player && !player.getInventory().add(converted)) {
            player.drop(converted, false);
        }
        return stack;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return properties.id == null ? "unregistered item" : properties.id.identifier().toString();
    }

    /** What a tooltip is drawn for; the plain engine carries nothing in it. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private int maxDamage;
        private FoodProperties food;
        private Consumable consumable;
        private Item usingConvertsTo;
        private Item craftRemainder;
        private int enchantable;
        private boolean fireResistant;
        private ArmorMaterial armorMaterial;
        private ArmorType armorType;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** A damageable item stacks to one. */
        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties food(FoodProperties food, Consumable consumable) {
            this.food = food;
            this.consumable = consumable;
            return this;
        }

        public Properties usingConvertsTo(Item item) {
            this.usingConvertsTo = item;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftRemainder = item;
            return this;
        }

        public Properties enchantable(int value) {
            this.enchantable = value;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        /** Worn in the armour type's slot, damageable by the material's durability. */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            // This stub sets no enchantability, repair item or armour attributes, unlike the
            // game's humanoidArmor, which gives all three.
            this.armorMaterial = material;
            this.armorType = type;
            return durability(type.getDurability(material.durability()));
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
