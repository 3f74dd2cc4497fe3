// Stand-in for Minecraft's StructureSet: structures placed together (the plain generator has none).
package net.minecraft.world.level.levelgen.structure;

public final class StructureSet {
}
