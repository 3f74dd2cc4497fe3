// Stand-in for Minecraft's ServerLevel: a dimension on the server; each tick advances its time and weather, loads chunks around players, runs due block ticks, random ticks near players and entity ticks.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.clock.ServerClockManager;

public class ServerLevel extends Level {
    /** Random block ticks per chunk section per game tick. */
    private static final int RANDOM_TICK_SPEED = 3;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final WeatherData weatherData = new WeatherData();
    private final boolean hasWeather;

    /** A level of the server; {@code generator} null makes a flat level 384 blocks tall from y -64. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, Path dataFolder, boolean hasWeather) {
        super(dimension, false,
                generator == null ? -64 : generator.getMinY(),
                generator == null ? 384 : generator.getGenDepth());
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(dataFolder);
        this.hasWeather = hasWeather;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public GameRules getGameRules() { return server.getGameRules(); }

    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public long getSeed() { return server.getSeed(); }

    @Override
    public int getSeaLevel() {
        return chunkSource.getGenerator() == null ? super.getSeaLevel() : chunkSource.getGenerator().getSeaLevel();
    }

    // ---- time and weather ----

    public ServerClockManager clockManager() { return server.clockManager(); }

    @Override
    public long getOverworldClockTime() { return server.clockManager().overworldTicks(); }

    public WeatherData getWeatherData() { return weatherData; }

    /** Sets the game time read back from a save. */
    public void restoreGameTime(long gameTime) { this.gameTime = gameTime; }

    @Override
    public boolean isRaining() { return hasWeather && weatherData.isRaining(); }

    @Override
    public boolean isThundering() { return isRaining() && weatherData.isThundering(); }

    public void setRespawnData(LevelData.RespawnData respawnData) { server.setRespawnData(respawnData); }

    public LevelData.RespawnData getRespawnData() { return server.getRespawnData(); }

    // ---- entities ----

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** Adds the entity and announces it to the entity load callbacks. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) {
            return false;
        }
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    // ---- blocks ----

    @Override
    protected void onBlockStateChange(BlockPos position, BlockState previous, BlockState state) {
        state.onPlace(this, position, previous, false);
    }

    // ---- particles (recorded) ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double spreadX, double spreadY, double spreadZ, double speed) {
        return sendParticles(particle, false, false, x, y, z, count, spreadX, spreadY, spreadZ, speed);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, int count, double spreadX, double spreadY, double spreadZ, double speed) {
        recordParticles(new SentParticles(particle, x, y, z, count, spreadX, spreadY, spreadZ, speed));
        // This stub ignores distance, overrideLimiter and alwaysShow and returns the count of
        // every player in the level, while Minecraft counts only the players within range who were
        // sent the particles.
        return players().size();
    }

    /** Particles sent to one player only. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, int count, double spreadX, double spreadY, double spreadZ, double speed) {
        recordParticles(new SentParticles(particle, x, y, z, count, spreadX, spreadY, spreadZ, speed));
        // This stub is true whenever the player is in this level, while Minecraft also requires
        // the player to be within range of the position.
        return player.level() == this;
    }

    // ---- ticking ----

    /** One game tick of this level. */
    public void tick() {
        gameTime++;
        if (hasWeather) {
            weatherData.tick(getRandom());
        }
        // Rain and thunder levels jump straight to 0 or 1 here, while Minecraft moves them toward
        // the target in small steps each tick.
        rainLevel = isRaining() ? 1.0F : 0.0F;
        thunderLevel = isThundering() ? 1.0F : 0.0F;
        chunkSource.chunkMap.loadAroundPlayers();
        getBlockTicks().tick(gameTime, (position, block) -> {
            BlockState state = getBlockState(position);
            if (state.is(block)) {
                state.tick(this, position, getRandom());
            }
        });
        tickRandomBlocks();
        for (Entity entity : getAllEntities()) {
            entity.tick();
        }
        purgeRemovedEntities();
    }

    private void tickRandomBlocks() {
        List<LevelChunk> near = new ArrayList<>();
        chunkSource.chunkMap.forEachReadyToSendChunk(near::add);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (LevelChunk chunk : near) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int index = 0; index < sections.length; index++) {
                if (sections[index].hasOnlyAir()) {
                    continue;
                }
                // This stub always makes three picks per section, while Minecraft takes the count
                // from a game rule.
                for (int pick = 0; pick < RANDOM_TICK_SPEED; pick++) {
                    int x = getRandom().nextInt(16);
                    int y = getRandom().nextInt(16);
                    int z = getRandom().nextInt(16);
                    BlockState state = sections[index].getBlockState(x, y, z);
                    if (state.isRandomlyTicking()) {
                        cursor.set(chunk.getPos().getMinBlockX() + x, getMinY() + index * 16 + y, chunk.getPos().getMinBlockZ() + z);
                        state.randomTick(this, cursor.immutable(), getRandom());
                    }
                }
            }
        }
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().identifier() + "]"; }
}
