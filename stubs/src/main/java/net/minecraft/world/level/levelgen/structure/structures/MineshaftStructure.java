// Stand-in for Minecraft's MineshaftStructure: the mineshaft kind of structure (none are placed by the plain generator).
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

public class MineshaftStructure extends Structure {
}
