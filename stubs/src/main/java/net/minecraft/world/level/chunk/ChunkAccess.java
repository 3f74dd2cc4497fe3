// Stand-in for Minecraft's ChunkAccess: a chunk column of sections, read and written by world position.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    private final int minY;
    private final int height;
    /** One biome per 4x4x4 cell (quart), filled by the generator's biome step; null before it. */
    private Holder<Biome>[] biomes;
    private Map<Structure, StructureStart> structureStarts = new HashMap<>();

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = chunkPos;
        this.minY = heightAccessor.getMinY();
        this.height = heightAccessor.getHeight();
        this.sections = new LevelChunkSection[Math.ceilDiv(height, 16)];
        for (int index = 0; index < sections.length; index++) {
            sections[index] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() { return chunkPos; }

    @Override
    public int getMinY() { return minY; }

    @Override
    public int getHeight() { return height; }

    public LevelChunkSection[] getSections() { return sections; }

    public int getSectionIndex(int y) { return (y - minY) >> 4; }

    public BlockState getBlockState(BlockPos position) {
        int y = position.getY();
        if (isOutsideBuildHeight(y)) {
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        return sections[getSectionIndex(y)].getBlockState(position.getX() & 15, (y - minY) & 15, position.getZ() & 15);
    }

    public FluidState getFluidState(BlockPos position) {
        return getBlockState(position).getFluidState();
    }

    /** Sets the block and gives back the previous state, or null when outside the height range. */
    public BlockState setBlockState(BlockPos position, BlockState state, int flags) {
        int y = position.getY();
        if (isOutsideBuildHeight(y)) {
            return null;
        }
        return sections[getSectionIndex(y)].setBlockState(position.getX() & 15, (y - minY) & 15, position.getZ() & 15, state);
    }

    /** One above the top block of the column that counts for the heightmap kind; the minimum y if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int index = sections.length - 1; index >= 0; index--) {
            LevelChunkSection section = sections[index];
            if (section.hasOnlyAir()) {
                continue;
            }
            for (int localY = 15; localY >= 0; localY--) {
                if (type.isOpaque().test(section.getBlockState(x & 15, localY, z & 15))) {
                    return minY + index * 16 + localY + 1;
                }
            }
        }
        return minY;
    }

    /** Fills every quart cell of the chunk from the biome source. */
    @SuppressWarnings("unchecked")
    public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler) {
        int quartMinY = minY >> 2;
        int quartHeight = Math.ceilDiv(height, 4);
        Holder<Biome>[] filled = new Holder[16 * quartHeight];
        for (int quartY = 0; quartY < quartHeight; quartY++) {
            for (int quartZ = 0; quartZ < 4; quartZ++) {
                for (int quartX = 0; quartX < 4; quartX++) {
                    filled[(quartY << 4) | (quartZ << 2) | quartX] = source.getNoiseBiome(
                            (chunkPos.x() << 2) + quartX, quartMinY + quartY, (chunkPos.z() << 2) + quartZ, sampler);
                }
            }
        }
        biomes = filled;
    }

    /** The biome of a quart cell (block coordinate >> 2), clamped to the chunk's height; null before the biome step. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        if (biomes == null) {
            return null;
        }
        int cellY = Math.clamp(quartY - (minY >> 2), 0, biomes.length / 16 - 1);
        return biomes[(cellY << 4) | ((quartZ & 3) << 2) | (quartX & 3)];
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }

    public void setAllStarts(Map<Structure, StructureStart> starts) {
        structureStarts = new HashMap<>(starts);
    }
}
