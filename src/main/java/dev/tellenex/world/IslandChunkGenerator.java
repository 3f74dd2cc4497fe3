/*
 * Builds island terrain by letting a vanilla noise generator produce biomes, noise and carvers,
 * then rewriting each column so its shape follows the island layout's surface height, region and
 * sea level. A settings holder, a vanilla generator and a vanilla random state are built lazily
 * under this object's monitor. The random state is derived from the seed recorded in createState,
 * so createState must run before any stage that asks for it. After noise, columns are reshaped;
 * after carving, submerged seafloors are resealed and unsupported grass removed; after decoration,
 * seafloors are repaired, mineshafts drained, and meadow plants, small trees and remote-island
 * features placed. stateAt holds the block rules shared by shaping, sealing, repair and height
 * queries.
 */
package dev.tellenex.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Generator whose height range and sea level come from IslandLayout, while the vanilla stages it
 * delegates to receive its own lazily built generator and random state rather than the arguments
 * the server passes in.
 */
public final class IslandChunkGenerator extends ChunkGenerator {
    /**
     * Serializes the biome source, which must be an IslandBiomeSource because the getter casts it,
     * and optional noise settings. Null settings are written as an absent field, and an absent
     * field loads back as null until resolvedSettings fills it.
     */
    public static final MapCodec<IslandChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            IslandBiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> (IslandBiomeSource) generator.getBiomeSource()),
            NoiseGeneratorSettings.CODEC.optionalFieldOf("settings")
                    .forGetter(generator -> Optional.ofNullable(generator.settings))
    ).apply(instance, IslandChunkGenerator::new));

    /**
     * Null until given by the constructor or resolved from the registry. Volatile so the unlocked
     * first read in the lazy getters sees a fully published value.
     */
    private volatile Holder<NoiseGeneratorSettings> settings;
    /**
     * Built once on first use and not cleared when a new seed arrives.
     */
    private volatile NoiseBasedChunkGenerator vanillaGenerator;
    /**
     * Cleared by createState, so the next vanilla stage rebuilds it from the new seed.
     */
    private volatile RandomState vanillaRandomState;
    /**
     * Meaningful only once worldSeedInitialized is true; vanillaRandomState checks the flag before
     * reading it.
     */
    private volatile long worldSeed;
    private volatile boolean worldSeedInitialized;

    public IslandChunkGenerator(IslandBiomeSource biomeSource, Optional<Holder<NoiseGeneratorSettings>> settings) {
        super(biomeSource);
        // An empty Optional leaves settings null, which resolvedSettings later replaces with the
        // overworld noise settings.
        this.settings = settings.orElse(null);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Records the seed before any chunk stage runs. Vanilla stages use a state built lazily from
     * this seed and the resolved settings, not the one passed to each call. If this has not run,
     * vanillaRandomState throws.
     */
    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        // Uses the same monitor as the lazy getters, so a concurrent vanillaRandomState call
        // cannot see the new flag with an old seed or keep a state built from the previous seed.
        synchronized (this) {
            this.worldSeed = seed;
            this.worldSeedInitialized = true;
            this.vanillaRandomState = null;
        }
        return super.createState(structureSets, randomState, seed);
    }

    @Override
    public CompletableFuture<ChunkAccess> createBiomes(
            RandomState randomState,
            Blender blender,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        // The randomState argument is ignored; the vanilla state from the recorded seed is used so
        // biomes agree with the noise and carver stages that use the same state.
        return vanillaGenerator(structureManager).createBiomes(vanillaRandomState(structureManager), blender, structureManager, chunk);
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        NoiseBasedChunkGenerator vanilla = vanillaGenerator(structureManager);
        RandomState vanillaState = vanillaRandomState(structureManager);
        // Vanilla fills the chunk first; shaping runs in thenApply on the same chunk once that
        // future completes, and receives the vanilla generator so its Y range can be clipped
        // against the chunk's.
        return vanilla.fillFromNoise(blender, vanillaState, structureManager, chunk)
                .thenApply(generatedChunk -> shapeVanillaTerrainIntoIsland(generatedChunk, vanilla));
    }

    /**
     * For each of the 256 columns, copies the vanilla blocks and finds vanilla's highest solid,
     * fluid-free block, then rewrites the column from IslandLayout.MIN_Y up. Blocks below both the
     * island surface and the vanilla solid top keep their vanilla state, so caves and ores
     * survive. Everything else, and the top five layers in any case, takes stateAt.
     */
    private ChunkAccess shapeVanillaTerrainIntoIsland(ChunkAccess chunk, NoiseBasedChunkGenerator vanilla) {
        // The copied range is the overlap of the chunk's and the vanilla generator's Y ranges,
        // with an exclusive top. For a chunk from -64 with height 384 and a vanilla range of the
        // same size, it is -64 up to 320.
        int vanillaMinY = Math.max(chunk.getMinY(), vanilla.getMinY());
        int vanillaMaxY = Math.min(chunk.getMinY() + chunk.getHeight(), vanilla.getMinY() + vanilla.getGenDepth());
        int vanillaHeight = vanillaMaxY - vanillaMinY;
        var chunkPosition = chunk.getPos();
        var cursor = new BlockPos.MutableBlockPos();

        for (int localX = 0; localX < 16; localX++) {
            int x = chunkPosition.getMinBlockX() + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int z = chunkPosition.getMinBlockZ() + localZ;
                BlockState[] vanillaColumn = new BlockState[vanillaHeight];
                // Starting one below the range means "no solid block found"; if nothing qualifies,
                // insideVanillaTerrain is false for the whole column and stateAt fills it.
                int vanillaSurfaceY = vanillaMinY - 1;
                for (int y = vanillaMinY; y < vanillaMaxY; y++) {
                    BlockState state = chunk.getBlockState(cursor.set(x, y, z));
                    vanillaColumn[y - vanillaMinY] = state;
                    // Fluid and waterlogged blocks have a non-empty fluid state, so they do not
                    // raise the vanilla surface.
                    if (!state.isAir() && state.getFluidState().isEmpty()) {
                        vanillaSurfaceY = y;
                    }
                }
                IslandLayout.Sample sample = IslandLayout.sample(x, z);
                // The rewrite reaches the highest copied vanilla row even when the island surface
                // is lower, so vanilla terrain above the island is replaced by air or water. With
                // surface 80, vanillaMaxY 320 and a lower sea level, rows up to 319 are rewritten.
                int rewriteTopY = Math.max(vanillaMaxY - 1, Math.max(sample.surfaceY(), IslandLayout.SEA_LEVEL));
                // IslandLayout.MIN_Y may lie below vanillaMinY; such rows fail
                // insideVanillaTerrain and take stateAt.
                for (int y = IslandLayout.MIN_Y; y <= rewriteTopY; y++) {
                    int surfaceDepth = sample.surfaceY() - y;
                    boolean insideVanillaTerrain = y >= vanillaMinY
                            && y < vanillaMaxY
                            && y <= vanillaSurfaceY;
                    BlockState state;
                    // Where vanilla terrain is lower than the island surface, the gap above
                    // vanilla's solid top is filled from stateAt rather than left as vanilla air
                    // or water.
                    if (y <= sample.surfaceY() && insideVanillaTerrain) {
                        state = vanillaColumn[y - vanillaMinY];
                    } else {
                        state = stateAt(x, y, z, sample);
                    }
                    // Depths 0 to 4 are forced to the layout's top and under-surface blocks even
                    // inside vanilla terrain. With surface 70, rows 66 to 70 are replaced whatever
                    // vanilla put there.
                    if (surfaceDepth >= 0 && surfaceDepth <= 4) {
                        state = stateAt(x, y, z, sample);
                    }
                    // Flag 0 writes the state into the proto-chunk without neighbour updates.
                    chunk.setBlockState(cursor.set(x, y, z), state, 0);
                }
            }
        }
        // Heightmaps are recomputed because the rewrite moved the surface away from what vanilla
        // primed.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
        return chunk;
    }

    /**
     * Left empty because shaping already wrote the top and under-surface blocks, so vanilla
     * surface rules do not run over them.
     */
    @Override
    public void buildSurface(
            WorldGenRegion region,
            StructureManager structureManager,
            RandomState randomState,
            ChunkAccess chunk
    ) {
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // Vanilla features are placed first; the seafloor repair then undoes what they left in
        // submerged columns, and mineshaft draining and the custom decorations run on the repaired
        // surface.
        super.applyBiomeDecoration(level, chunk, structureManager);
        repairSubmergedSurfaceAfterDecoration(chunk);
        drainMineshaftWater(level, chunk, structureManager);
        decorateSurface(chunk);
        decorateRemoteIslands(level, chunk);
    }

    @Override
    public void createStructures(
            RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState,
            StructureManager structureManager,
            ChunkAccess chunk,
            StructureTemplateManager structureTemplateManager,
            ResourceKey<Level> dimension
    ) {
        // Vanilla decides the starts first; this pass only invalidates some of them.
        super.createStructures(registryAccess, structureState, structureManager, chunk, structureTemplateManager, dimension);
        // A copy is edited and written back whole with setAllStarts, replacing rejected entries
        // rather than removing keys.
        var starts = new HashMap<>(chunk.getAllStarts());
        for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
            StructureStart start = entry.getValue();
            if (!start.isValid()) continue;

            BoundingBox box = start.getBoundingBox();
            // Integer midpoint of the box; for x from 10 to 25 it is 17.
            int centerX = (box.minX() + box.maxX()) / 2;
            int centerZ = (box.minZ() + box.maxZ()) / 2;
            Identifier structureId = registryAccess.lookupOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
            // A structure without a registry key gets an empty path, which matches none of the
            // names below, so only the centre check can keep it.
            String structurePath = structureId == null ? "" : structureId.getPath();
            boolean shipwreck = structurePath.equals("shipwreck") || structurePath.equals("shipwreck_beached");
            boolean mineshaft = structurePath.equals("mineshaft") || structurePath.equals("mineshaft_mesa");
            boolean village = structurePath.startsWith("village_");
            // A mineshaft passes this check only when every sampled point of its footprint lies
            // under high, dry land.
            boolean validMineshaft = mineshaft && isEntirelyBelowDryLand(box);
            // Applies to every structure, mineshafts included; villages must also pass the
            // flatness check.
            boolean validSurfaceStructure = IslandLayout.isSuitableForStructure(centerX, centerZ)
                    && (!village || isFlatDryVillageSite(box));
            // Shipwrecks are kept whatever their position; other structures need one of the two
            // checks to pass.
            if (!shipwreck && !validMineshaft && !validSurfaceStructure) {
                // The key stays in the map with an invalid start, which later stages skip.
                entry.setValue(StructureStart.INVALID_START);
            }
        }
        chunk.setAllStarts(starts);
    }

    @Override
    public void applyCarvers(
            WorldGenRegion region,
            long seed,
            RandomState randomState,
            BiomeManager biomeManager,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        // Carvers run with the vanilla random state; the seed argument is passed through
        // unchanged.
        vanillaGenerator(structureManager).applyCarvers(
                region,
                seed,
                vanillaRandomState(structureManager),
                biomeManager,
                structureManager,
                chunk
        );
        // Seafloor sealing comes first so its drained air is in place before grass caps are
        // checked.
        sealSubmergedSurface(chunk);
        openUnsupportedGrassCaps(chunk);
    }

    /**
     * For each column whose island surface is at or below sea level, rewrites the surface and the
     * five blocks below it from stateAt, then turns water below that into air. With surface 50,
     * rows 45 to 50 are rewritten and water from 44 down to just above MIN_Y is removed.
     */
    private static void sealSubmergedSurface(ChunkAccess chunk) {
        var chunkPosition = chunk.getPos();
        var cursor = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            int x = chunkPosition.getMinBlockX() + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int z = chunkPosition.getMinBlockZ() + localZ;
                IslandLayout.Sample sample = IslandLayout.sample(x, z);
                // Land columns above sea level keep whatever the carvers left.
                if (sample.surfaceY() > IslandLayout.SEA_LEVEL) continue;
                for (int depth = 0; depth <= 5; depth++) {
                    int y = sample.surfaceY() - depth;
                    // The MIN_Y row is skipped, leaving the bottom layer as shaping wrote it.
                    if (y > IslandLayout.MIN_Y) {
                        chunk.setBlockState(cursor.set(x, y, z), stateAt(x, y, z, sample), 0);
                    }
                }
                // Drain water that carvers left below the sealed seafloor.
                for (int y = sample.surfaceY() - 6; y > IslandLayout.MIN_Y; y--) {
                    if (chunk.getBlockState(cursor.set(x, y, z)).is(Blocks.WATER)) {
                        chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), 0);
                    }
                }
            }
        }
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
    }

    /**
     * Runs after decoration on columns at or below sea level. In the six seafloor layers it
     * restores stateAt only where features left air or water, or a falling block in the lowest
     * layer, so other placed blocks remain. It then turns air between the surface and sea level
     * into water; with surface 55, air from 56 up to sea level becomes water.
     */
    private static void repairSubmergedSurfaceAfterDecoration(ChunkAccess chunk) {
        var chunkPosition = chunk.getPos();
        var cursor = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            int x = chunkPosition.getMinBlockX() + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int z = chunkPosition.getMinBlockZ() + localZ;
                IslandLayout.Sample sample = IslandLayout.sample(x, z);
                if (sample.surfaceY() > IslandLayout.SEA_LEVEL) continue;
                for (int depth = 0; depth <= 5; depth++) {
                    int y = sample.surfaceY() - depth;
                    if (y <= IslandLayout.MIN_Y) continue;
                    BlockState current = chunk.getBlockState(cursor.set(x, y, z));
                    // Refill air and water in the seafloor, and falling blocks at its lowest layer.
                    if (current.isAir()
                            || current.is(Blocks.WATER)
                            || depth == 5 && current.getBlock() instanceof FallingBlock) {
                        chunk.setBlockState(cursor, stateAt(x, y, z, sample), 0);
                    }
                }
                for (int y = sample.surfaceY() + 1; y <= IslandLayout.SEA_LEVEL; y++) {
                    if (chunk.getBlockState(cursor.set(x, y, z)).isAir()) {
                        chunk.setBlockState(cursor, Blocks.WATER.defaultBlockState(), 0);
                    }
                }
            }
        }
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
    }

    /**
     * Uses the WorldGenLevel rather than the chunk and writes with UPDATE_CLIENTS. For each valid
     * mineshaft piece touching this chunk, clips the piece to the chunk's columns and to a Y
     * range, then asks the drain model per position. Water becomes air and waterlogged blocks lose
     * the property.
     */
    private static void drainMineshaftWater(
            WorldGenLevel level,
            ChunkAccess chunk,
            StructureManager structureManager
    ) {
        var chunkPosition = chunk.getPos();
        var cursor = new BlockPos.MutableBlockPos();
        int chunkMinX = chunkPosition.getMinBlockX();
        int chunkMinZ = chunkPosition.getMinBlockZ();
        int chunkMaxX = chunkPosition.getMaxBlockX();
        int chunkMaxZ = chunkPosition.getMaxBlockZ();

        // Only mineshaft pieces intersecting this chunk are drained, rather than
        // the whole structure bounding box.
        var starts = structureManager.startsForStructure(
                chunkPosition,
                structure -> structure instanceof MineshaftStructure
        );
        for (StructureStart start : starts) {
            if (!start.isValid()) continue;
            for (StructurePiece piece : start.getPieces()) {
                BoundingBox box = piece.getBoundingBox();
                // Only the horizontal footprint is tested; the Y range is clipped separately
                // below.
                if (!box.intersects(chunkMinX, chunkMinZ, chunkMaxX, chunkMaxZ)) continue;
                // The drain model keeps the vanilla water in some pieces.
                if (MineshaftDrainModel.shouldPreserveVanillaLeak(level.getSeed(), box)) continue;
                int minX = Math.max(chunkMinX, box.minX());
                int maxX = Math.min(chunkMaxX, box.maxX());
                // The bottom is clamped to -63 and the top to the drain model's maximum aquifer
                // height, whichever is tighter for this piece.
                int minY = Math.max(-63, box.minY());
                int maxY = Math.min(MineshaftDrainModel.MAXIMUM_AQUIFER_Y, box.maxY());
                int minZ = Math.max(chunkMinZ, box.minZ());
                int maxZ = Math.min(chunkMaxZ, box.maxZ());

                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        // One surface lookup per column, shared by every Y tested in it.
                        int surfaceY = IslandLayout.surfaceHeight(x, z);
                        for (int y = minY; y <= maxY; y++) {
                            if (!MineshaftDrainModel.shouldDrain(y, surfaceY)) continue;
                            BlockState state = level.getBlockState(cursor.set(x, y, z));
                            if (state.is(Blocks.WATER)) {
                                level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            } else if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                                    && state.getValue(BlockStateProperties.WATERLOGGED)) {
                                level.setBlock(
                                        cursor,
                                        state.setValue(
                                                BlockStateProperties.WATERLOGGED,
                                                false
                                        ),
                                        Block.UPDATE_CLIENTS
                                );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Where the island surface holds grass with air directly below, as happens when a carver
     * hollows out the ground beneath, the grass and the one block above it are removed.
     */
    private static void openUnsupportedGrassCaps(ChunkAccess chunk) {
        var chunkPosition = chunk.getPos();
        var cursor = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            int x = chunkPosition.getMinBlockX() + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int z = chunkPosition.getMinBlockZ() + localZ;
                IslandLayout.Sample sample = IslandLayout.sample(x, z);
                int surfaceY = sample.surfaceY();
                if (chunk.getBlockState(cursor.set(x, surfaceY, z)).is(Blocks.GRASS_BLOCK)
                        && chunk.getBlockState(cursor.set(x, surfaceY - 1, z)).isAir()) {
                    // Remove a grass cap left over a carved cavity, and whatever rests on it.
                    chunk.setBlockState(cursor.set(x, surfaceY, z), Blocks.AIR.defaultBlockState(), 0);
                    if (!chunk.getBlockState(cursor.set(x, surfaceY + 1, z)).isAir()) {
                        chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), 0);
                    }
                }
            }
        }
    }

    /**
     * Checks a grid of points over the box's horizontal footprint; any point at height 65 or
     * below, or in a river, lake or ocean region, rejects it. The box's own Y values are not
     * consulted.
     */
    private static boolean isEntirelyBelowDryLand(BoundingBox box) {
        for (int x : structureSampleCoordinates(box.minX(), box.maxX())) {
            for (int z : structureSampleCoordinates(box.minZ(), box.maxZ())) {
                IslandLayout.Sample sample = IslandLayout.sample(x, z);
                if (sample.surfaceY() <= 65
                        || sample.region() == IslandRegion.RIVER
                        || sample.region() == IslandRegion.LAKE
                        || sample.region() == IslandRegion.OCEAN
                        || sample.region() == IslandRegion.DEEP_OCEAN) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Widens the box by 4 on each side and samples it on a 12-block grid. A site fails on any
     * point at height 66 or below, in a water region, with slope over 0.45 at radius 4, or once
     * the spread of sampled heights exceeds 6. Samples of 70 and 77 give a spread of 7 and end the
     * search at once.
     */
    private static boolean isFlatDryVillageSite(BoundingBox box) {
        // Sentinels so the first sample sets both bounds.
        int minimumSurface = Integer.MAX_VALUE;
        int maximumSurface = Integer.MIN_VALUE;
        for (int x : structureSampleCoordinates(box.minX() - 4, box.maxX() + 4)) {
            for (int z : structureSampleCoordinates(box.minZ() - 4, box.maxZ() + 4)) {
                IslandLayout.Sample sample = IslandLayout.sample(x, z);
                if (sample.surfaceY() <= 66
                        || sample.region() == IslandRegion.RIVER
                        || sample.region() == IslandRegion.LAKE
                        || sample.region() == IslandRegion.OCEAN
                        || sample.region() == IslandRegion.DEEP_OCEAN
                        || IslandLayout.slope(x, z, 4) > 0.45D) {
                    return false;
                }
                minimumSurface = Math.min(minimumSurface, sample.surfaceY());
                maximumSurface = Math.max(maximumSurface, sample.surfaceY());
                if (maximumSurface - minimumSurface > 6) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns coordinates every 12 blocks from minimum, plus maximum itself when the step does not
     * land on it. For 0 to 30 this gives 0, 12, 24, 30; when minimum exceeds maximum the list
     * holds only maximum.
     */
    private static List<Integer> structureSampleCoordinates(int minimum, int maximum) {
        var coordinates = new ArrayList<Integer>();
        for (int coordinate = minimum; coordinate <= maximum; coordinate += 12) {
            coordinates.add(coordinate);
        }
        // The stored Integer is unboxed for this comparison, so values compare numerically.
        if (coordinates.isEmpty() || coordinates.getLast() != maximum) {
            coordinates.add(maximum);
        }
        return coordinates;
    }

    /**
     * Left empty, so no mobs are spawned when chunks are first generated.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    @Override
    public int getGenDepth() {
        return IslandLayout.GENERATION_HEIGHT;
    }

    @Override
    public int getMinY() {
        return IslandLayout.MIN_Y;
    }

    @Override
    public int getSeaLevel() {
        return IslandLayout.SEA_LEVEL;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types heightmapType, LevelHeightAccessor level, RandomState randomState) {
        // The base height is the first Y above the island surface, ignoring carved caves.
        int surface = IslandLayout.surfaceHeight(x, z) + 1;
        // When that point is at or below sea level and the heightmap counts water as opaque, the
        // fixed value 64 is returned instead of the seafloor.
        if (surface <= IslandLayout.SEA_LEVEL && heightmapType.isOpaque().test(Blocks.WATER.defaultBlockState())) {
            return 64;
        }
        return surface;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        // Rows start as air, then every row from MIN_Y up to the higher of surface and sea level
        // takes stateAt, indexed by y minus MIN_Y, so the reported column matches the shaped
        // terrain apart from vanilla caves.
        BlockState[] states = new BlockState[getGenDepth()];
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
        IslandLayout.Sample sample = IslandLayout.sample(x, z);
        for (int y = IslandLayout.MIN_Y; y <= Math.max(sample.surfaceY(), IslandLayout.SEA_LEVEL); y++) {
            states[y - IslandLayout.MIN_Y] = stateAt(x, y, z, sample);
        }
        return new NoiseColumn(IslandLayout.MIN_Y, states);
    }

    @Override
    public void addDebugScreenInfo(List<String> lines, RandomState randomState, BlockPos position) {
        // Adds one line each for the region, the rounded surface height and the terrain fields at
        // the player's column.
        IslandTerrainModel.TerrainSample sample = IslandLayout.debugSample(position.getX(), position.getZ());
        lines.add("Tellenex island: " + sample.region().name().toLowerCase());
        lines.add("Tellenex surface: " + Math.round(sample.surfaceY()));
        lines.add("Tellenex fields: continentalness=" + round(sample.continentalness())
                + " erosion=" + round(sample.erosion())
                + " river=" + round(sample.riverMask())
                + " mountain=" + round(sample.mountainMask())
                + " ridge=" + round(sample.ridgeField())
                + " valley=" + round(sample.mountainValleyField())
                + " peak=" + round(sample.mountainPeakField())
                + " biomeBlend=" + round(sample.biomeBlend()));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator; 0.456 becomes "0.46".
     */
    private static String round(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Chooses the block for one position from the column sample: above the surface, water up to
     * sea level and air higher; at MIN_Y, bedrock; at depth 0, the region's top block; at depth 1
     * to 4, its under-surface block; deeper, deepslate below Y 0 and stone otherwise. With surface
     * 70 and sea level below 70, Y 71 is air, 70 the top, 66 to 69 under-surface, and 65 down to 0
     * stone.
     */
    static BlockState stateAt(int x, int y, int z, IslandLayout.Sample sample) {
        int surface = sample.surfaceY();
        if (y > surface) {
            return y <= IslandLayout.SEA_LEVEL ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        if (y == IslandLayout.MIN_Y) {
            return Blocks.BEDROCK.defaultBlockState();
        }

        int depth = surface - y;
        if (depth == 0) {
            return topState(sample, surface, x, z);
        }
        if (depth <= 4) {
            return underSurfaceState(sample, surface, depth, x, z);
        }
        return y < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /**
     * Double-checked lazy build from the resolved settings, the noise registry and the recorded
     * seed. Throws when createState has not yet recorded a seed.
     */
    private RandomState vanillaRandomState(StructureManager structureManager) {
        RandomState current = vanillaRandomState;
        if (current != null) return current;

        synchronized (this) {
            if (vanillaRandomState == null) {
                if (!worldSeedInitialized) {
                    throw new IllegalStateException("Island generator seed was not initialized");
                }
                vanillaRandomState = RandomState.create(
                        resolvedSettings(structureManager).value(),
                        structureManager.registryAccess().lookupOrThrow(Registries.NOISE),
                        worldSeed
                );
            }
            return vanillaRandomState;
        }
    }

    /**
     * Double-checked lazy build; the island biome source is prepared with the registry access
     * before the vanilla generator is built around it with the resolved settings.
     */
    private NoiseBasedChunkGenerator vanillaGenerator(StructureManager structureManager) {
        NoiseBasedChunkGenerator current = vanillaGenerator;
        if (current != null) return current;

        synchronized (this) {
            if (vanillaGenerator == null) {
                Holder<NoiseGeneratorSettings> resolvedSettings = resolvedSettings(structureManager);
                IslandBiomeSource biomeSource = (IslandBiomeSource) getBiomeSource();
                biomeSource.ensureUndergroundBiomeSource(structureManager.registryAccess());
                vanillaGenerator = new NoiseBasedChunkGenerator(biomeSource, resolvedSettings);
            }
            return vanillaGenerator;
        }
    }

    private Holder<NoiseGeneratorSettings> resolvedSettings(StructureManager structureManager) {
        return resolvedSettings(structureManager.registryAccess());
    }

    /**
     * Returns the configured settings, or resolves the overworld noise settings from the registry
     * once and caches them in the settings field.
     */
    public Holder<NoiseGeneratorSettings> resolvedSettings(RegistryAccess registryAccess) {
        Holder<NoiseGeneratorSettings> current = settings;
        if (current != null) return current;
        synchronized (this) {
            if (settings == null) {
                settings = registryAccess.lookupOrThrow(Registries.NOISE_SETTINGS)
                        .getOrThrow(NoiseGeneratorSettings.OVERWORLD);
            }
            return settings;
        }
    }

    /**
     * Ocean regions, sandy shores and low beach-adjacent mainland get sand before the region
     * switch; other regions pick their top block, some by height. Winter turns to snow at 92 and
     * up, mountains to bare stone at 170 and up, and jagged peaks to snow at 285 and up.
     */
    private static BlockState topState(IslandLayout.Sample sample, int surfaceY, int x, int z) {
        if ((sample.region() == IslandRegion.DEEP_OCEAN || sample.region() == IslandRegion.OCEAN)) {
            return Blocks.SAND.defaultBlockState();
        }
        if (isSandyShore(sample, x, z) || isExtendedMainlandBeachTop(sample, x, z)) {
            return Blocks.SAND.defaultBlockState();
        }
        return switch (sample.region()) {
            // Cannot be reached, since both ocean regions return sand above.
            case DEEP_OCEAN, OCEAN -> throw new IllegalStateException("Ocean handled before surface switch");
            case BEACH, RIVER, LAKE -> Blocks.SAND.defaultBlockState();
            case DESERT -> Blocks.SAND.defaultBlockState();
            case SWAMP -> Blocks.MUD.defaultBlockState();
            case WINTER -> surfaceY >= 92 ? Blocks.SNOW_BLOCK.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            case MOUNTAINS -> surfaceY >= 170 ? Blocks.STONE.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            case JAGGED_PEAKS -> surfaceY >= 285 ? Blocks.SNOW_BLOCK.defaultBlockState() : Blocks.STONE.defaultBlockState();
            case WHITE_ISLAND -> WorldBlocks.WHITE_TURF.defaultBlockState();
            case PALE_ISLAND -> Blocks.PALE_MOSS_BLOCK.defaultBlockState();
            case MUSHROOM_ISLAND -> Blocks.MYCELIUM.defaultBlockState();
            case SNOW_ISLAND -> Blocks.GRASS_BLOCK.defaultBlockState();
            // Desert islands show orange stained glass where the terrain model marks a glass patch
            // and sand elsewhere.
            case DESERT_ISLAND -> IslandTerrainModel.desertIslandGlassPatch(x, z)
                    ? Blocks.STAINED_GLASS.orange().defaultBlockState()
                    : Blocks.SAND.defaultBlockState();
            case CHERRY_ARCHIPELAGO -> Blocks.GRASS_BLOCK.defaultBlockState();
            default -> Blocks.GRASS_BLOCK.defaultBlockState();
        };
    }

    /**
     * Returns sand for every coast type and position.
     */
    static BlockState coastSurfaceState(
            CoastType coastType,
            int surfaceY,
            int x,
            int z
    ) {
        return Blocks.SAND.defaultBlockState();
    }

    /**
     * Returns sand for every position.
     */
    static BlockState coastalSedimentState(int x, int z) {
        return Blocks.SAND.defaultBlockState();
    }

    /**
     * Maps noise to a depth of 3 to 5 blocks, sampled at a shifted position. Noise of -1 gives 0
     * and depth 3, 0 gives 1.5 and depth 4, and 1 gives 3 clamped to 2.999 and depth 5.
     */
    static int coastalSedimentDepth(int x, int z) {
        double depthNoise = IslandTerrainModel.coastalSedimentNoise(x + 1907, z - 1211);
        return 3 + (int) Math.floor(Math.clamp((depthNoise + 1.0D) * 1.5D, 0.0D, 2.999D));
    }

    /**
     * Block for depths 1 to 4: sand on sandy shores and water regions, sandstone under deserts,
     * mud in swamps, stone under mountains, and dirt elsewhere.
     */
    static BlockState underSurfaceState(
            IslandLayout.Sample sample, int surfaceY, int depth, int x, int z) {
        if (isSandyShore(sample, x, z)) {
            return Blocks.SAND.defaultBlockState();
        }
        return switch (sample.region()) {
            case DEEP_OCEAN, OCEAN -> Blocks.SAND.defaultBlockState();
            case BEACH, RIVER, LAKE -> Blocks.SAND.defaultBlockState();
            case DESERT, DESERT_ISLAND -> Blocks.SANDSTONE.defaultBlockState();
            case SWAMP -> Blocks.MUD.defaultBlockState();
            case MOUNTAINS, JAGGED_PEAKS -> Blocks.STONE.defaultBlockState();
            default -> Blocks.DIRT.defaultBlockState();
        };
    }

    /**
     * Scans columns 1 to 14 in each direction, leaving a one-block border. On meadow regions with
     * grass topped by air, a hashed roll from 0 to 99 places a plant when under 15 in plains or 20
     * elsewhere. Then one small tree may be attempted for the chunk.
     */
    private static void decorateSurface(ChunkAccess chunk) {
        var chunkPosition = chunk.getPos();
        var cursor = new BlockPos.MutableBlockPos();
        for (int localZ = 1; localZ < 15; localZ++) {
            int z = chunkPosition.getMinBlockZ() + localZ;
            for (int localX = 1; localX < 15; localX++) {
                int x = chunkPosition.getMinBlockX() + localX;
                IslandLayout.Sample sample = IslandLayout.sample(x, z);
                if (!supportsMeadowDecoration(sample.region())) continue;
                int surfaceY = sample.surfaceY();
                if (chunk.getBlockState(cursor.set(x, surfaceY, z)).is(Blocks.GRASS_BLOCK)
                        && chunk.getBlockState(cursor.set(x, surfaceY + 1, z)).isAir()) {
                    boolean flowerValley = sample.region() == IslandRegion.FLOWER_VALLEY;
                    int density = sample.region() == IslandRegion.PLAINS ? 15 : 20;
                    // floorMod keeps the roll in 0 to 99 when the hash is negative.
                    int roll = Math.floorMod(coordinateHash(x, z, 0x5a17), 100);
                    if (roll < density) {
                        chunk.setBlockState(cursor.set(x, surfaceY + 1, z), meadowPlantState(x, z, flowerValley), 0);
                    }
                }
            }
        }

        // Rolls 0 and 1 out of 7 try a tree, so about two chunks in seven attempt one.
        int treeRoll = Math.floorMod(coordinateHash(chunkPosition.x(), chunkPosition.z(), 0x27b1), 7);
        if (treeRoll <= 1) {
            // Local positions 4 to 11 keep a leaf radius of 2 inside the chunk, from local 2 to
            // 13.
            int localX = 4 + Math.floorMod(coordinateHash(chunkPosition.x(), chunkPosition.z(), 0x73d5), 8);
            int localZ = 4 + Math.floorMod(coordinateHash(chunkPosition.x(), chunkPosition.z(), 0x19a3), 8);
            placeSmallTree(chunk, chunkPosition.getMinBlockX() + localX, chunkPosition.getMinBlockZ() + localZ);
        }
    }

    private static boolean supportsMeadowDecoration(IslandRegion region) {
        return region == IslandRegion.PLAINS
                || region == IslandRegion.FLOWER_VALLEY
                || region == IslandRegion.OAK_FOREST
                || region == IslandRegion.BIRCH_FOREST
                || region == IslandRegion.CHERRY_GROVE;
    }

    /**
     * The white tree is placed only by the chunk holding the white island's centre; floorDiv maps
     * negative block coordinates correctly, so -1 falls in chunk -1.
     */
    private void decorateRemoteIslands(WorldGenLevel level, ChunkAccess chunk) {
        var chunkPosition = chunk.getPos();
        RemoteIslandType white = RemoteIslandType.WHITE;
        if (chunkPosition.x() == Math.floorDiv(white.centerX(), 16)
                && chunkPosition.z() == Math.floorDiv(white.centerZ(), 16)) {
            placeWhiteTree(level, white.centerX(), white.centerZ());
        }
        placeCherryArchipelagoFeatures(level, chunkPosition);
        placeSnowIslandIceSpikes(level, chunkPosition);
    }

    /**
     * Each islet's tree is placed by the chunk containing the islet. Then about 18 in 100
     * cherry-archipelago grass columns above 64 with air on top get ground cover chosen by the
     * nearest islet's botanical signature.
     */
    private void placeCherryArchipelagoFeatures(WorldGenLevel level, ChunkPos chunkPosition) {
        for (CherryArchipelagoModel.Islet islet : CherryArchipelagoModel.islets()) {
            if (chunkPosition.x() == Math.floorDiv(islet.x(), 16)
                    && chunkPosition.z() == Math.floorDiv(islet.z(), 16)) {
                placeCherryTree(level, islet);
            }
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int localZ = 0; localZ < 16; localZ++) {
            int z = chunkPosition.getMinBlockZ() + localZ;
            for (int localX = 0; localX < 16; localX++) {
                int x = chunkPosition.getMinBlockX() + localX;
                IslandLayout.Sample sample = IslandLayout.sample(x, z);
                if (sample.region() != IslandRegion.CHERRY_ARCHIPELAGO
                        || sample.surfaceY() <= 64
                        || Math.floorMod(coordinateHash(x, z, 0x5a4b), 100) >= 18) continue;
                int surfaceY = sample.surfaceY();
                if (!level.getBlockState(cursor.set(x, surfaceY, z)).is(Blocks.GRASS_BLOCK)
                        || !level.getBlockState(cursor.set(x, surfaceY + 1, z)).isAir()) continue;
                CherryArchipelagoModel.Islet islet = CherryArchipelagoModel.nearestIslet(x, z);
                level.setBlock(cursor, cherryGroundCover(CherryArchipelagoModel.signature(islet)),
                        Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Sets grass under the islet, a cherry trunk of 5 to 7 blocks from the islet index, and
     * persistent leaves from two below the trunk top to one above. Radius is 2 in lower layers and
     * 1 in the top layer, within a diamond of Manhattan distance radius plus 1. The trunk column
     * is skipped except above the trunk, and only air is replaced. Index 4 gives height 6 and
     * leaves on layers 4 to 7.
     */
    private void placeCherryTree(WorldGenLevel level, CherryArchipelagoModel.Islet islet) {
        int groundY = IslandLayout.surfaceHeight(islet.x(), islet.z());
        int height = 5 + Math.floorMod(islet.index(), 3);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        level.setBlock(cursor.set(islet.x(), groundY, islet.z()),
                Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int dy = 1; dy <= height; dy++) {
            level.setBlock(cursor.set(islet.x(), groundY + dy, islet.z()),
                    Blocks.CHERRY_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        BlockState leaves = Blocks.CHERRY_LEAVES.defaultBlockState()
                .setValue(LeavesBlock.PERSISTENT, true);
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int radius = dy == height + 1 ? 1 : 2;
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (Math.abs(dx) + Math.abs(dz) <= radius + 1
                            && (dx != 0 || dz != 0 || dy > height)) {
                        // An immutable copy so the position is not changed by later cursor reuse.
                        BlockPos position = cursor.set(
                                islet.x() + dx, groundY + dy, islet.z() + dz).immutable();
                        if (level.getBlockState(position).isAir()) {
                            level.setBlock(position, leaves, Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Covers every botanical signature, so the switch needs no default.
     */
    static BlockState cherryGroundCover(CherryArchipelagoModel.BotanicalSignature signature) {
        return switch (signature) {
            case PETAL_FIELD -> Blocks.PINK_PETALS.defaultBlockState();
            case PINK_TULIPS -> Blocks.PINK_TULIP.defaultBlockState();
            case FLOWERING_AZALEAS -> Blocks.FLOWERING_AZALEA.defaultBlockState();
            case MOSS_GARDEN -> Blocks.MOSS_CARPET.defaultBlockState();
            case CHERRY_NURSERY -> Blocks.CHERRY_SAPLING.defaultBlockState();
        };
    }

    /**
     * Places grass first so the vanilla cherry tree feature has soil to grow on, then uses a
     * random seeded from the world seed and a fixed salt so the tree is the same per world. The
     * ground becomes white turf whether or not placement succeeded.
     */
    private void placeWhiteTree(WorldGenLevel level, int x, int z) {
        int groundY = IslandLayout.surfaceHeight(x, z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        level.setBlock(cursor.set(x, groundY, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);

        var random = RandomSource.create(level.getSeed() ^ 0x57484954455f5452L);
        boolean placed = level.registryAccess()
                .lookupOrThrow(Registries.CONFIGURED_FEATURE)
                .getOrThrow(TreeFeatures.CHERRY)
                .value()
                .place(level, this, random, new BlockPos(x, groundY + 1, z));
        level.setBlock(cursor.set(x, groundY, z), WorldBlocks.WHITE_TURF.defaultBlockState(), Block.UPDATE_CLIENTS);
        if (!placed) return;

        // Recolour the placed cherry tree, keeping the log axis and leaf properties.
        for (int y = groundY + 1; y <= groundY + 24; y++) {
            for (int tz = z - 14; tz <= z + 14; tz++) {
                for (int tx = x - 14; tx <= x + 14; tx++) {
                    BlockState state = level.getBlockState(cursor.set(tx, y, tz));
                    if (state.is(Blocks.CHERRY_LOG)) {
                        level.setBlock(cursor, WorldBlocks.WHITE_CHERRY_LOG.defaultBlockState()
                                .setValue(RotatedPillarBlock.AXIS, state.getValue(RotatedPillarBlock.AXIS)),
                                Block.UPDATE_CLIENTS);
                    } else if (state.is(Blocks.CHERRY_LEAVES)) {
                        level.setBlock(cursor, WorldBlocks.WHITE_CHERRY_LEAVES.defaultBlockState()
                                .setValue(LeavesBlock.DISTANCE, state.getValue(LeavesBlock.DISTANCE))
                                .setValue(LeavesBlock.PERSISTENT, state.getValue(LeavesBlock.PERSISTENT))
                                .setValue(LeavesBlock.WATERLOGGED, state.getValue(LeavesBlock.WATERLOGGED)),
                                Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /**
     * Candidate columns lie on a 12-block grid aligned to the snow island's centre, within a ring
     * from 215 to 285 blocks away, and each gets a 28 in 100 chance of a spike. A point 228 blocks
     * east of the centre is on the grid and inside the ring.
     */
    private static void placeSnowIslandIceSpikes(WorldGenLevel level, ChunkPos chunkPosition) {
        RemoteIslandType snow = RemoteIslandType.SNOW;
        for (int localZ = 0; localZ < 16; localZ++) {
            int z = chunkPosition.getMinBlockZ() + localZ;
            for (int localX = 0; localX < 16; localX++) {
                int x = chunkPosition.getMinBlockX() + localX;
                if (Math.floorMod(x - snow.centerX(), 12) != 0
                        || Math.floorMod(z - snow.centerZ(), 12) != 0) continue;
                double distance = Math.hypot(x - snow.centerX(), z - snow.centerZ());
                if (distance < 215.0D || distance > 285.0D) continue;
                if (Math.floorMod(coordinateHash(x, z, 0x61ce), 100) < 28) {
                    placeIceSpike(level, x, z);
                }
            }
        }
    }

    /**
     * Builds a spike from 4 below sea level to 7 to 19 above it, anchored at sea level, not at the
     * ground. Layers below 1 have radius 2; above, the radius is (height minus dy) divided by 7.
     * For height 19, dy 1 gives radius 2, dy 12 gives 1, and dy 13 to 19 give 0. The centre is
     * blue ice, the rest packed ice.
     */
    private static void placeIceSpike(WorldGenLevel level, int x, int z) {
        int height = 7 + Math.floorMod(coordinateHash(x, z, 0x1ce5), 13);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = -4; dy <= height; dy++) {
            int radius = dy < 1 ? 2 : Math.max(0, (height - dy) / 7);
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // A disc test with one block of slack, so radius 1 fills a 3 by 3 square and
                    // radius 2 adds the edge midpoints at distance 2.
                    if (dx * dx + dz * dz <= radius * radius + 1) {
                        BlockState ice = dx == 0 && dz == 0
                                ? Blocks.BLUE_ICE.defaultBlockState()
                                : Blocks.PACKED_ICE.defaultBlockState();
                        level.setBlock(cursor.set(x + dx, IslandLayout.SEA_LEVEL + dy, z + dz), ice, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /**
     * Five of the roll values give flowers, so flower valleys get a flower in about 5 of 20
     * placements and other meadows in 5 of 160; the rest become short grass.
     */
    static BlockState meadowPlantState(int x, int z, boolean flowerValley) {
        int flowerRoll = Math.floorMod(coordinateHash(x, z, 0x7e43), flowerValley ? 20 : 160);
        return switch (flowerRoll) {
            case 0 -> Blocks.DANDELION.defaultBlockState();
            case 1 -> Blocks.POPPY.defaultBlockState();
            case 2 -> Blocks.CORNFLOWER.defaultBlockState();
            case 3 -> Blocks.OXEYE_DAISY.defaultBlockState();
            case 4 -> Blocks.AZURE_BLUET.defaultBlockState();
            default -> Blocks.SHORT_GRASS.defaultBlockState();
        };
    }

    /**
     * Gives up on regions without meadow decoration, flower valleys, ground at 67 or below, sandy
     * shores, slope above 0.55 at radius 3, a non-grass top or a blocked column. Otherwise places
     * a 4 to 6 block trunk, birch for one hash value in five and oak for the rest, with a canopy
     * shaped like the cherry islet trees.
     */
    private static void placeSmallTree(ChunkAccess chunk, int x, int z) {
        IslandLayout.Sample sample = IslandLayout.sample(x, z);
        if (!supportsMeadowDecoration(sample.region())
                || sample.region() == IslandRegion.FLOWER_VALLEY
                || sample.surfaceY() <= 67
                || isSandyShore(sample, x, z)
                || IslandLayout.slope(x, z, 3) > 0.55D) return;

        int surfaceY = sample.surfaceY();
        var cursor = new BlockPos.MutableBlockPos();
        if (!chunk.getBlockState(cursor.set(x, surfaceY, z)).is(Blocks.GRASS_BLOCK)) return;

        boolean birch = Math.floorMod(coordinateHash(x, z, 0x2d91), 5) == 0;
        BlockState log = birch ? Blocks.BIRCH_LOG.defaultBlockState() : Blocks.OAK_LOG.defaultBlockState();
        BlockState leaves = birch ? Blocks.BIRCH_LEAVES.defaultBlockState() : Blocks.OAK_LEAVES.defaultBlockState();
        int height = 4 + Math.floorMod(coordinateHash(x, z, 0x4f11), 3);

        // Do not place a visibly clipped canopy beneath an overhang or cave roof.
        for (int dy = 1; dy <= height + 1; dy++) {
            if (!chunk.getBlockState(cursor.set(x, surfaceY + dy, z)).isAir()) return;
        }
        for (int dy = 1; dy <= height; dy++) {
            chunk.setBlockState(cursor.set(x, surfaceY + dy, z), log, 0);
        }
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int radius = dy == height + 1 ? 1 : 2;
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Leaves go only into air, so existing blocks and neighbouring trees are left
                    // in place.
                    if (Math.abs(dx) + Math.abs(dz) <= radius + 1
                            && (dx != 0 || dz != 0 || dy > height)
                            && chunk.getBlockState(cursor.set(x + dx, surfaceY + dy, z + dz)).isAir()) {
                        chunk.setBlockState(cursor, leaves, 0);
                    }
                }
            }
        }
    }

    /**
     * Rivers, lakes and beaches count as shore and oceans do not. Between sea level and 67, a
     * column is shore when any of eight points about four blocks away lies in a water region or at
     * or below sea level.
     */
    static boolean isSandyShore(IslandLayout.Sample sample, int x, int z) {
        if (sample.region() == IslandRegion.BEACH
                || sample.region() == IslandRegion.RIVER
                || sample.region() == IslandRegion.LAKE) return true;
        if (sample.region() == IslandRegion.OCEAN
                || sample.region() == IslandRegion.DEEP_OCEAN) return false;
        // Land at or below sea level is always sandy.
        if (sample.surfaceY() <= IslandLayout.SEA_LEVEL) return true;
        // Land well above sea level is never shore.
        if (sample.surfaceY() > 67) return false;

        // Four axis offsets of 4 and four diagonal offsets of 3 and 3, all about four blocks out.
        int[][] offsets = {
                {4, 0}, {-4, 0}, {0, 4}, {0, -4},
                {3, 3}, {-3, 3}, {3, -3}, {-3, -3}
        };
        for (int[] offset : offsets) {
            IslandLayout.Sample nearby = IslandLayout.sample(x + offset[0], z + offset[1]);
            if (nearby.region() == IslandRegion.RIVER
                    || nearby.region() == IslandRegion.LAKE
                    || nearby.region() == IslandRegion.OCEAN
                    || nearby.region() == IslandRegion.DEEP_OCEAN
                    || nearby.surfaceY() <= IslandLayout.SEA_LEVEL) {
                return true;
            }
        }
        return false;
    }

    static boolean isExtendedMainlandBeachTop(IslandLayout.Sample sample, int x, int z) {
        // Excludes remote islands, columns that are already shore, land above 67 and ocean
        // regions.
        if (IslandTerrainModel.remoteIslandAt(x, z) != null
                || isSandyShore(sample, x, z)
                || sample.surfaceY() > 67
                || sample.region() == IslandRegion.OCEAN
                || sample.region() == IslandRegion.DEEP_OCEAN) return false;

        // Low mainland tiles next to a sandy shore at nearly the same height
        // take a sand top as well.
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                // Checks the 12 neighbours within distance 2, excluding the column itself.
                if ((dx != 0 || dz != 0) && dx * dx + dz * dz <= 4) {
                    IslandLayout.Sample nearby = IslandLayout.sample(x + dx, z + dz);
                    if (Math.abs(nearby.surfaceY() - sample.surfaceY()) <= 1
                            && isSandyShore(nearby, x + dx, z + dz)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mixes x, z and a per-use salt with multiplies and xor-shifts that wrap in int arithmetic.
     * The result can be negative, so callers take floorMod; different salts give independent rolls
     * for the same column.
     */
    private static int coordinateHash(int x, int z, int salt) {
        int hash = x * 0x1f1f1f1f ^ z * 0x6c8e9cf5 ^ salt;
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        hash ^= hash >>> 15;
        hash *= 0x846ca68b;
        return hash ^ (hash >>> 16);
    }
}
