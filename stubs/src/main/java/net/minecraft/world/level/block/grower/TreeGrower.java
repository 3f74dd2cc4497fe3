// Stand-in for Minecraft's TreeGrower: names the tree a sapling grows into (trees are not grown here).
package net.minecraft.world.level.block.grower;

public final class TreeGrower {
    public static final TreeGrower CHERRY = new TreeGrower("cherry");

    private final String name;

    private TreeGrower(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "TreeGrower{" + name + "}"; }
}
