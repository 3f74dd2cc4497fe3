// Stand-in for Minecraft's WorldGenRegion: a generation step's view of its level: the chunk being generated and the chunks already loaded; blocks of chunks not yet made read as air and are not written.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public BlockState getBlockState(BlockPos position) {
        ChunkAccess chunk = chunkAt(position);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(position);
    }

    /** Writes straight into the chunk: no neighbour updates, block ticks or client updates while generating. */
    @Override
    public boolean setBlock(BlockPos position, BlockState state, int flags) {
        ChunkAccess chunk = chunkAt(position);
        return chunk != null && chunk.setBlockState(position, state, flags) != null;
    }

    private ChunkAccess chunkAt(BlockPos position) {
        int chunkX = position.getX() >> 4;
        int chunkZ = position.getZ() >> 4;
        if (chunkX == center.getPos().x() && chunkZ == center.getPos().z()) {
            return center;
        }
        return level.getChunkSource().getChunkNow(chunkX, chunkZ);
    }
}
