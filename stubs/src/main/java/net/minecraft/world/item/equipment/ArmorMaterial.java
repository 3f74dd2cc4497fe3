// Stand-in for Minecraft's ArmorMaterial: the durability factor of an armour material.
package net.minecraft.world.item.equipment;

public record ArmorMaterial(int durability) {
}
