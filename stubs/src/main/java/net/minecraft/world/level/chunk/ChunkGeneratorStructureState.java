// Stand-in for Minecraft's ChunkGeneratorStructureState: the level-wide state structure placement would use (the plain generator places none).
package net.minecraft.world.level.chunk;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public record ChunkGeneratorStructureState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
}
