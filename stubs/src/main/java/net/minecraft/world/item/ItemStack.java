// Stand-in for Minecraft's ItemStack: an item, a count and the components set on this stack over the item's defaults; damage breaks it at the item's durability.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** Saved as {id, count, components}; an empty stack is an empty map. Removed defaults are saved as "!id". */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Map<String, T> fields = new LinkedHashMap<>();
            if (!stack.isEmpty()) {
                fields.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
                fields.put("count", ops.createNumeric(stack.count));
                Map<String, T> components = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> entry : stack.patch.entrySet()) {
                    DataComponentType<?> type = entry.getKey();
                    if (type.isTransient()) {
                        continue;
                    }
                    String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
                    if (entry.getValue() == null) {
                        components.put("!" + id, ops.createMap(Map.of()));
                        continue;
                    }
                    DataResult<T> value = encodeComponent(ops, type, entry.getValue());
                    if (value instanceof DataResult.Error<T> error) {
                        return DataResult.error(error.messageSupplier());
                    }
                    components.put(id, value.getOrThrow());
                }
                if (!components.isEmpty()) {
                    fields.put("components", ops.createMap(components));
                }
            }
            return DataResult.success(ops.createMap(fields));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(fields -> {
                if (!fields.containsKey("id")) {
                    return DataResult.success(EMPTY);
                }
                DataResult<String> id = ops.getStringValue(fields.get("id"));
                if (id instanceof DataResult.Error<String> error) {
                    return DataResult.error(error.messageSupplier());
                }
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id.getOrThrow()));
                if (item == null) {
                    return DataResult.error(() -> "Unknown item: " + id.getOrThrow());
                }
                int count = fields.containsKey("count")
                        ? ops.getNumberValue(fields.get("count")).map(Number::intValue).result().orElse(1) : 1;
                ItemStack stack = new ItemStack(item, count);
                if (!fields.containsKey("components")) {
                    return DataResult.success(stack);
                }
                DataResult<Map<String, T>> components = ops.getMapValues(fields.get("components"));
                if (components instanceof DataResult.Error<Map<String, T>> error) {
                    return DataResult.error(error.messageSupplier());
                }
                for (Map.Entry<String, T> entry : components.getOrThrow().entrySet()) {
                    boolean removed = entry.getKey().startsWith("!");
                    Identifier typeId = Identifier.parse(removed ? entry.getKey().substring(1) : entry.getKey());
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                    if (type == null || type.isTransient()) {
                        return DataResult.error(() -> "Unknown component: " + typeId);
                    }
                    if (removed) {
                        stack.patch.put(type, null);
                        continue;
                    }
                    DataResult<?> value = type.codec().parse(ops, entry.getValue());
                    if (value instanceof DataResult.Error<?> error) {
                        return DataResult.error(error.messageSupplier());
                    }
                    stack.patch.put(type, value.getOrThrow());
                }
                return DataResult.success(stack);
            });
        }
    };

    private final Item item;
    private int count;
    /** Components set on this stack; a null value hides the item's default. */
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }

    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && ItemTags.contains(tag, item); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        if (patch.containsKey(type)) {
            return (T) patch.get(type);
        }
        return (T) item.defaultComponents().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        T previous = get(type);
        if (this != EMPTY) {
            patch.put(type, value);
        }
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (this != EMPTY) {
            patch.put(type, null);
        }
        return previous;
    }

    /** The components that differ from the item's defaults (null marks a removed default). */
    public Map<DataComponentType<?>, Object> getComponentsPatch() { return patch; }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    /** Takes up to the amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public InteractionResult useOn(UseOnContext context) {
        return isEmpty() ? InteractionResult.PASS : item.useOn(context);
    }

    /** Sets the enchantment's level on this stack (0 removes it). */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        set(DataComponents.ENCHANTMENTS, getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).with(enchantment, level));
    }

    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }
    /**
     * Damage is only kept at or above 0 here, unlike the game, which also caps it at the item's
     * durability.
     */
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, damage)); }
    public int getMaxDamage() { return isEmpty() ? 0 : item.getMaxDamage(); }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }

    /** Adds damage; at the item's durability one item of the stack breaks. Creative players take none. */
    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        // This stub ignores the unbreakable component and Unbreaking, unlike the game, where both
        // can stop or reduce the damage.
        if (!isDamageableItem() || amount <= 0 || entity instanceof Player player && player.hasInfiniteMaterials()) {
            return;
        }
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    public Component getHoverName() {
        Component customName = get(DataComponents.CUSTOM_NAME);
        // A stack's item_name component is not used here, unlike the game, which shows it when no
        // custom name is set.
        return customName != null ? customName : getItem().getName();
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!isSameItem(first, second)) {
            return false;
        }
        if (first.isEmpty() && second.isEmpty()) {
            return true;
        }
        Map<DataComponentType<?>, Object> keys = new LinkedHashMap<>(first.getItem().defaultComponents());
        keys.putAll(first.patch);
        keys.putAll(second.patch);
        for (DataComponentType<?> type : keys.keySet()) {
            if (!Objects.equals(first.get(type), second.get(type))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeComponent(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
