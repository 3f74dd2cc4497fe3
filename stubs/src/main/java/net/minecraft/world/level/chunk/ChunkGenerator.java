// Stand-in for Minecraft's ChunkGenerator: fills new chunks of a level and gives the level's vertical extent.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The steps of a new chunk run in this order (WorldGenContext.generate): createStructures,
 * createBiomes, fillFromNoise, buildSurface, applyCarvers, applyBiomeDecoration, spawnOriginalMobs.
 * The plain stand-in has no vanilla structures or features, so their base steps add nothing.
 */
public abstract class ChunkGenerator {
    /** A generator as an object with a "type" (its codec's id in the chunk generator registry) and the codec's fields. */
    public static final Codec<ChunkGenerator> CODEC = Codec.STRING.<MapCodec<? extends ChunkGenerator>>comapFlatMap(text -> {
        Identifier id = Identifier.tryParse(text);
        MapCodec<? extends ChunkGenerator> codec = id == null ? null : BuiltInRegistries.CHUNK_GENERATOR.getValue(id);
        return codec == null
                ? DataResult.error(() -> "Unknown chunk generator type: " + text)
                : DataResult.success(codec);
    }, codec -> String.valueOf(BuiltInRegistries.CHUNK_GENERATOR.getKey(codec)))
            .dispatch("type", generator -> generator.codec(), codec -> codec);

    private final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The level-wide structure state, made once before any chunk step. */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        return new ChunkGeneratorStructureState(structureSets, randomState, seed);
    }

    /** No vanilla structures: a chunk keeps the starts it has (none). */
    public void createStructures(
            RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState,
            StructureManager structureManager,
            ChunkAccess chunk,
            StructureTemplateManager structureTemplateManager,
            ResourceKey<Level> dimension
    ) {
    }

    /** Fills the chunk's biome cells from the biome source. */
    public CompletableFuture<ChunkAccess> createBiomes(
            RandomState randomState,
            Blender blender,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            ChunkAccess chunk
    );

    public abstract void buildSurface(
            WorldGenRegion region,
            StructureManager structureManager,
            RandomState randomState,
            ChunkAccess chunk
    );

    public abstract void applyCarvers(
            WorldGenRegion region,
            long seed,
            RandomState randomState,
            BiomeManager biomeManager,
            StructureManager structureManager,
            ChunkAccess chunk
    );

    /** No vanilla features are placed. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
    }

    public abstract void spawnOriginalMobs(WorldGenRegion region);

    public abstract int getBaseHeight(int x, int z, Heightmap.Types heightmapType, LevelHeightAccessor level, RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState);

    public abstract void addDebugScreenInfo(List<String> lines, RandomState randomState, BlockPos position);

    public abstract int getMinY();

    /** How many block layers tall the generated world is. */
    public abstract int getGenDepth();

    public abstract int getSeaLevel();
}
