// Stand-in for Minecraft's Enchantment: a (data-defined) enchantment with its highest level.
package net.minecraft.world.item.enchantment;

public record Enchantment(int maxLevel) {
}
