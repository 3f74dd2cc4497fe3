// Stand-in for Minecraft's StructureManager: the structure starts a generation step can see (those of the chunk being generated).
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final RegistryAccess registryAccess;
    private final ChunkAccess chunk;

    public StructureManager(RegistryAccess registryAccess, ChunkAccess chunk) {
        this.registryAccess = registryAccess;
        this.chunk = chunk;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The starts of matching structures in the chunk at that position, if it is the chunk being generated. */
    public List<StructureStart> startsForStructure(ChunkPos position, Predicate<Structure> structureTest) {
        if (!position.equals(chunk.getPos())) {
            return List.of();
        }
        return chunk.getAllStarts().entrySet().stream()
                .filter(entry -> structureTest.test(entry.getKey()))
                .map(java.util.Map.Entry::getValue)
                .toList();
    }
}
