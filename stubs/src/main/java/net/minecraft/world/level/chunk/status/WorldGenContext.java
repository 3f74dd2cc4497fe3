// Stand-in for Minecraft's WorldGenContext: one level's generator with its random state and structure state, made once; runs the generation steps on each new chunk in order.
package net.minecraft.world.level.chunk.status;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class WorldGenContext {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();

    public WorldGenContext(ServerLevel level, ChunkGenerator generator) {
        VanillaRegistries.bootstrap();
        this.level = level;
        this.generator = generator;
        // This always uses the overworld noise settings, whatever the generator. In Minecraft, the
        // chunk map takes a noise generator's own settings and uses dummy settings for any other
        // generator.
        this.randomState = RandomState.create(
                level.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.OVERWORLD).value(),
                level.registryAccess().lookupOrThrow(Registries.NOISE),
                level.getSeed());
        this.structureState = generator.createState(MappedRegistry.of(Registries.STRUCTURE_SET), randomState, level.getSeed());
    }

    /** Structures, biomes, noise, surface, carvers, features, then the first mobs. */
    public void generate(ChunkAccess chunk) {
        StructureManager structureManager = new StructureManager(level.registryAccess(), chunk);
        WorldGenRegion region = new WorldGenRegion(level, chunk);
        generator.createStructures(level.registryAccess(), structureState, structureManager, chunk,
                structureTemplateManager, level.dimension());
        generator.createBiomes(randomState, Blender.empty(), structureManager, chunk).join();
        generator.fillFromNoise(Blender.empty(), randomState, structureManager, chunk).join();
        generator.buildSurface(region, structureManager, randomState, chunk);
        generator.applyCarvers(region, level.getSeed(), randomState, new BiomeManager(), structureManager, chunk);
        generator.applyBiomeDecoration(region, chunk, structureManager);
        generator.spawnOriginalMobs(region);
    }

    /** Only the structure and biome steps, which set no blocks: for a chunk whose blocks are read from its file. */
    public void generateBiomes(ChunkAccess chunk) {
        StructureManager structureManager = new StructureManager(level.registryAccess(), chunk);
        generator.createStructures(level.registryAccess(), structureState, structureManager, chunk,
                structureTemplateManager, level.dimension());
        generator.createBiomes(randomState, Blender.empty(), structureManager, chunk).join();
    }
}
