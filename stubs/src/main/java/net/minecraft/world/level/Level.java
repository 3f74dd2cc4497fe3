// Stand-in for Minecraft's Level: a dimension's chunks (blocks in sections), entities, time, weather and the particles and sounds asked for (recorded, not shown).
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelTicks;

public abstract class Level implements LevelAccessor {
    private static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_end"));
    private static final Holder<Biome> DEFAULT_BIOME = Holder.direct(new Biome(0.8F, true));
    /** How many sent particles and played sounds are kept for reading back. */
    private static final int RECORD_LIMIT = 512;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final int minY;
    private final int height;
    private final RandomSource random = RandomSource.create();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final DamageSources damageSources = new DamageSources();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Deque<SentParticles> sentParticles = new ArrayDeque<>();
    private final Deque<PlayedSound> playedSounds = new ArrayDeque<>();
    private final Deque<LevelEvent> levelEvents = new ArrayDeque<>();
    protected long gameTime;
    protected float rainLevel;
    protected float thunderLevel;
    protected Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minY, int height) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return clientSide; }

    /** The server of a server level; null on the client. */
    public MinecraftServer getServer() { return null; }

    @Override
    public abstract ChunkSource getChunkSource();

    @Override
    public int getMinY() { return minY; }

    @Override
    public int getHeight() { return height; }

    @Override
    public int getSeaLevel() { return 63; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public LevelTicks<Block> getBlockTicks() { return blockTicks; }

    @Override
    public Difficulty getDifficulty() { return difficulty; }

    public DamageSources damageSources() { return damageSources; }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos position) { return new DifficultyInstance(getDifficulty()); }

    // ---- time and weather ----

    public long getGameTime() { return gameTime; }

    /** The overworld clock: ticks since the world began, of which the day is the remainder by 24000. */
    public abstract long getOverworldClockTime();

    public float getRainLevel(float partialTick) { return rainLevel; }

    public void setRainLevel(float rainLevel) { this.rainLevel = rainLevel; }

    public boolean isRaining() { return rainLevel > 0.2F; }

    public boolean isThundering() { return isRaining() && thunderLevel > 0.9F; }

    /** Rain (not snow) falls at a position open to the sky while it rains. */
    public boolean isRainingAt(BlockPos position) {
        return isRaining() && canSeeSky(position)
                && getHeight(Heightmap.Types.MOTION_BLOCKING, position.getX(), position.getZ()) <= position.getY()
                && getBiome(position).value().getPrecipitationAt(position, getSeaLevel()) == Biome.Precipitation.RAIN;
    }

    /** The biome the chunk's generator chose for the position; a mild rainy biome where none was chosen. */
    public Holder<Biome> getBiome(BlockPos position) {
        Holder<Biome> biome = getChunkAt(position).getNoiseBiome(position.getX() >> 2, position.getY() >> 2, position.getZ() >> 2);
        return biome == null ? DEFAULT_BIOME : biome;
    }

    // ---- blocks ----

    /** The chunk at a chunk position, loading it if needed. */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return getChunkSource().getChunk(chunkX, chunkZ, true); }

    public LevelChunk getChunkAt(BlockPos position) { return getChunk(position.getX() >> 4, position.getZ() >> 4); }

    @Override
    public boolean hasChunkAt(BlockPos position) {
        return getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
    }

    public boolean isLoaded(BlockPos position) { return hasChunkAt(position); }

    @Override
    public BlockState getBlockState(BlockPos position) {
        if (isOutsideBuildHeight(position.getY())) {
            return Blocks.AIR.defaultBlockState();
        }
        return getChunkAt(position).getBlockState(position);
    }

    @Override
    public FluidState getFluidState(BlockPos position) { return getBlockState(position).getFluidState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos position) {
        if (isOutsideBuildHeight(position.getY())) {
            return null;
        }
        return getChunkAt(position).getBlockEntity(position);
    }

    /** Sets a block and marks its chunk unsaved; the flags are accepted but the plain engine sends and updates nothing. */
    @Override
    public boolean setBlock(BlockPos position, BlockState state, int flags) {
        if (isOutsideBuildHeight(position.getY())) {
            return false;
        }
        LevelChunk chunk = getChunkAt(position);
        BlockState previous = chunk.setBlockState(position, state, flags);
        if (previous == null || previous == state) {
            return false;
        }
        chunk.setUnsaved(true);
        onBlockStateChange(position.immutable(), previous, state);
        return true;
    }

    /** Called after a block changed; a server level runs the new block's placement callback. */
    protected void onBlockStateChange(BlockPos position, BlockState previous, BlockState state) {
    }

    public boolean setBlockAndUpdate(BlockPos position, BlockState state) {
        return setBlock(position, state, Block.UPDATE_ALL);
    }

    /** Breaks the block into air; the plain engine drops nothing. */
    public boolean destroyBlock(BlockPos position, boolean drop) {
        return destroyBlock(position, drop, null);
    }

    public boolean destroyBlock(BlockPos position, boolean drop, Entity breaker) {
        BlockState state = getBlockState(position);
        if (state.isAir()) {
            return false;
        }
        return setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** One above the top block of the column that counts for the heightmap (the chunk is loaded if needed). */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    /** Open to the sky: no motion-blocking block or fluid above the position. */
    @Override
    public boolean canSeeSky(BlockPos position) {
        return position.getY() >= getChunkAt(position).getHeight(Heightmap.Types.MOTION_BLOCKING, position.getX(), position.getZ());
    }

    /**
     * Sky light is 15 under open sky, else 0. Block light is the strongest light-giving block nearby,
     * less one per block of distance (no shading by blocks in between).
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos position) {
        if (layer == LightLayer.SKY) {
            return canSeeSky(position) ? 15 : 0;
        }
        int brightest = 0;
        int chunkX = position.getX() >> 4;
        int chunkZ = position.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk chunk = getChunkSource().getChunkNow(chunkX + dx, chunkZ + dz);
                if (chunk == null) {
                    continue;
                }
                for (BlockPos source : chunk.getLightSources()) {
                    BlockState state = chunk.getBlockState(source);
                    int light = state.getBlock().properties().lightEmission(state) - source.distManhattan(position);
                    brightest = Math.max(brightest, light);
                }
            }
        }
        return brightest;
    }

    // ---- entities ----

    /** Adds an entity to the level. */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Takes an entity out of the level (it stays as it is otherwise). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    /** Drops removed entities from the level. */
    protected void purgeRemovedEntities() {
        entities.values().removeIf(Entity::isRemoved);
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Every entity in the level that is not removed. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> present = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (!entity.isRemoved()) {
                present.add(entity);
            }
        }
        return present;
    }

    public abstract List<? extends Player> players();

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    /** No other entity's box overlaps the entity's box (blocks are not checked by the plain engine). */
    public boolean noCollision(Entity entity) {
        return getEntities(entity, entity.getBoundingBox()).isEmpty();
    }

    // ---- particles, sounds, events (recorded) ----

    /** Particles that were sent or added, newest last. */
    public record SentParticles(ParticleOptions particle, double x, double y, double z, int count,
            double spreadX, double spreadY, double spreadZ, double speed) {
    }

    /** Sounds that were played, newest last. */
    public record PlayedSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
    }

    /** Level events (e.g. 1038 for an opened end portal), newest last. */
    public record LevelEvent(int type, BlockPos position, int data) {
    }

    protected void recordParticles(SentParticles particles) { keep(sentParticles, particles); }

    public List<SentParticles> sentParticles() { return List.copyOf(sentParticles); }

    public List<PlayedSound> playedSounds() { return List.copyOf(playedSounds); }

    public List<LevelEvent> levelEvents() { return List.copyOf(levelEvents); }

    private static <T> void keep(Deque<T> records, T record) {
        records.addLast(record);
        while (records.size() > RECORD_LIMIT) {
            records.removeFirst();
        }
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double deltaX, double deltaY, double deltaZ) {
        recordParticles(new SentParticles(particle, x, y, z, 1, deltaX, deltaY, deltaZ, 0.0));
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        keep(playedSounds, new PlayedSound(sound, source, x, y, z, volume, pitch));
    }

    public void playSound(Entity except, BlockPos position, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void globalLevelEvent(int type, BlockPos position, int data) {
        keep(levelEvents, new LevelEvent(type, position.immutable(), data));
    }
}
