// Stand-in for Minecraft's ChunkMap: which loaded chunks are near players (those the server would send).
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    /** Chunks within this many chunks of a player are kept loaded and count as sent. */
    public static final int VIEW_DISTANCE = 4;

    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Runs the action once for each loaded chunk within view distance of any player of the level. */
    public void forEachReadyToSendChunk(Consumer<LevelChunk> action) {
        for (LevelChunk chunk : level.getChunkSource().loadedChunks()) {
            if (isNearPlayer(chunk.getPos().x(), chunk.getPos().z())) {
                action.accept(chunk);
            }
        }
    }

    boolean isNearPlayer(int chunkX, int chunkZ) {
        for (ServerPlayer player : level.players()) {
            int playerChunkX = player.getBlockX() >> 4;
            int playerChunkZ = player.getBlockZ() >> 4;
            if (Math.abs(playerChunkX - chunkX) <= VIEW_DISTANCE && Math.abs(playerChunkZ - chunkZ) <= VIEW_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    /** Loads the chunks around every player of the level. */
    void loadAroundPlayers() {
        for (ServerPlayer player : level.players()) {
            int playerChunkX = player.getBlockX() >> 4;
            int playerChunkZ = player.getBlockZ() >> 4;
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) {
                    level.getChunkSource().getChunk(playerChunkX + dx, playerChunkZ + dz, true);
                }
            }
        }
    }
}
