// Stand-in for Minecraft's ServerChunkCache: a server level's chunks, new ones filled by the level's generator (a flat floor where the level has none).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.WorldGenContext;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel serverLevel;
    private final ChunkGenerator generator;
    /** Made on the first generated chunk, when the level is complete. */
    private WorldGenContext worldGenContext;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        super(level);
        this.serverLevel = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
    }

    /** The level's generator; null for a flat level. */
    public ChunkGenerator getGenerator() { return generator; }

    /** A block change the clients would be sent; nothing is sent by the plain engine. */
    public void blockChanged(BlockPos position) {
    }

    @Override
    protected void fill(LevelChunk chunk) {
        if (generator == null) {
            fillFlat(chunk);
        } else {
            if (worldGenContext == null) {
                worldGenContext = new WorldGenContext(serverLevel, generator);
            }
            worldGenContext.generate(chunk);
        }
    }

    /** Bedrock, two dirt and a grass layer at the bottom of the level. */
    private void fillFlat(LevelChunk chunk) {
        int bottom = serverLevel.getMinY();
        BlockState[] layers = {
                Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()};
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int layer = 0; layer < layers.length; layer++) {
                    cursor.set(chunk.getPos().getMinBlockX() + x, bottom + layer, chunk.getPos().getMinBlockZ() + z);
                    chunk.setBlockState(cursor, layers[layer], 0);
                }
            }
        }
    }
}
