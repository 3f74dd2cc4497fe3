// Stand-in for Minecraft's ClientLevel: the integrated client's view of a server level (same blocks, entities and clocks; its own rain level, synced each client tick).
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientLevel extends Level {
    private final Level source;

    public ClientLevel(Level source) {
        super(source.dimension(), true, source.getMinY(), source.getHeight());
        this.source = source;
        syncFromSource();
    }

    /** Takes the server's weather; called once per client tick. */
    public void syncFromSource() {
        setRainLevel(source.getRainLevel(1.0F));
    }

    @Override
    public ChunkSource getChunkSource() {
        return source.getChunkSource();
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public long getOverworldClockTime() {
        return source.getOverworldClockTime();
    }

    @Override
    public Entity getEntity(int id) {
        return source.getEntity(id);
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return source.getAllEntities();
    }

    @Override
    public List<? extends Player> players() {
        return source.players();
    }

    /** Nothing falls without rain or under a roof; otherwise the biome decides. */
    public Biome.Precipitation getPrecipitationAt(BlockPos position) {
        if (getRainLevel(1.0F) <= 0.0F || !canSeeSky(position)) {
            return Biome.Precipitation.NONE;
        }
        return getBiome(position).value().getPrecipitationAt(position, getSeaLevel());
    }
}
