// Stand-in for Minecraft's ChunkMap: which loaded chunks are near players (those the server would send).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    /** Chunks within this many chunks of a player are kept loaded and count as sent. */
    public static final int VIEW_DISTANCE = 4;

    private final ServerLevel level;
    /** The chunks (packed positions) in each player's view at the last load, already sent to it. */
    private Map<ServerPlayer, Set<Long>> sentChunks = new HashMap<>();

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

    /** Loads the chunks around every player of the level and sends each player the ones new in its view. */
    void loadAroundPlayers() {
        Map<ServerPlayer, Set<Long>> inView = new HashMap<>();
        for (ServerPlayer player : level.players()) {
            Set<Long> sent = sentChunks.getOrDefault(player, Set.of());
            Set<Long> chunks = new HashSet<>();
            int playerChunkX = player.getBlockX() >> 4;
            int playerChunkZ = player.getBlockZ() >> 4;
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) {
                    LevelChunk chunk = level.getChunkSource().getChunk(playerChunkX + dx, playerChunkZ + dz, true);
                    chunks.add(chunk.getPos().pack());
                    if (!sent.contains(chunk.getPos().pack()) && player.connection != null) {
                        player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk));
                    }
                }
            }
            inView.put(player, chunks);
        }
        sentChunks = inView;
    }
}
