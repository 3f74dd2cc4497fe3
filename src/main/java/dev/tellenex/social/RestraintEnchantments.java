package dev.tellenex.social;

import dev.tellenex.Tellenex;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Keys of the collar enchantments, and their level on a stack. */
public final class RestraintEnchantments {
    public static final ResourceKey<Enchantment> HEALING = key("healing");
    public static final ResourceKey<Enchantment> TIGHT_LEASH = key("tight_leash");
    public static final ResourceKey<Enchantment> SPIKED = key("spiked");

    private RestraintEnchantments() {
    }

    /**
     * The level of the enchantment on the stack, looked up in the level's enchantment registry.
     * An empty stack, a stack without it, or an enchantment missing from the registry gives 0.
     */
    public static int level(ServerLevel level, ItemStack stack, ResourceKey<Enchantment> key) {
        if (stack.isEmpty()) {
            return 0;
        }
        return level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(key)
                .map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, stack))
                .orElse(0);
    }

    private static ResourceKey<Enchantment> key(String path) {
        return ResourceKey.create(Registries.ENCHANTMENT, Tellenex.id(path));
    }
}
