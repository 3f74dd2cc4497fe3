// Stand-in for Minecraft's ItemEnchantments: the enchantments on a stack with their levels; saved by registry id.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    /**
     * Levels decode unchecked here and ids missing from the registry are skipped, whereas the
     * game's codec accepts only levels 1 to 255 and fails on an unknown enchantment.
     */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT).xmap(
            ItemEnchantments::fromIds, ItemEnchantments::toIds);

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    /** A copy with the enchantment at the level (0 removes it). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> copy = new LinkedHashMap<>(levels);
        if (level <= 0) {
            copy.remove(enchantment);
        } else {
            copy.put(enchantment, level);
        }
        return new ItemEnchantments(copy);
    }

    private static ItemEnchantments fromIds(Map<String, Integer> ids) {
        MappedRegistry<Enchantment> registry = MappedRegistry.of(Registries.ENCHANTMENT);
        Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
        ids.forEach((id, level) -> registry.get(Identifier.parse(id)).ifPresent(holder -> levels.put(holder, level)));
        return new ItemEnchantments(levels);
    }

    private static Map<String, Integer> toIds(ItemEnchantments enchantments) {
        Map<String, Integer> ids = new LinkedHashMap<>();
        enchantments.levels.forEach((holder, level) -> holder.unwrapKey()
                .ifPresent(key -> ids.put(key.identifier().toString(), level)));
        return ids;
    }

    @Override
    public boolean equals(Object other) { return other instanceof ItemEnchantments that && levels.equals(that.levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }
}
