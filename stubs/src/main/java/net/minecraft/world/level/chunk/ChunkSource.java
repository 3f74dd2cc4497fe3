// Stand-in for Minecraft's ChunkSource: the chunks a level holds, by chunk position; new chunks start empty.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** The chunk if it is loaded, otherwise null. */
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    /** The chunk, loading (creating) it when {@code load} is true; null if absent and not loaded. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk == null && load) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunks.put(ChunkPos.pack(x, z), chunk);
            fill(chunk);
        }
        return chunk;
    }

    /** Fills a new chunk; a plain source leaves it air. */
    protected void fill(LevelChunk chunk) {
    }

    public Collection<LevelChunk> loadedChunks() {
        return Collections.unmodifiableCollection(chunks.values());
    }
}
