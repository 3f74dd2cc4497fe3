// Stand-in for Minecraft's ArmorMaterials: the armour materials the mod names.
package net.minecraft.world.item.equipment;

public final class ArmorMaterials {
    public static final ArmorMaterial LEATHER = new ArmorMaterial(5);

    private ArmorMaterials() {
    }
}
