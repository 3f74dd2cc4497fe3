// Stand-in for Minecraft's Structure: the kind of a generated structure (the plain generator places none).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
    protected Structure() {
    }
}
