/*
 * Stains open surface water inside an active blood rain event's area, weakens exposed players and
 * the mobs near them, and later puts the stained blocks back. phaseChanged, tick and stop are
 * driven per event instance: tick moves a FillCursor across the columns of loaded chunks, and
 * every stained block is recorded in BloodRainSavedData before it is set. Once an event leaves
 * ACTIVE or is stopped, it is queued for rollback, and the server end-tick handler restores
 * recorded blocks in bounded batches. All state depends on attach having run at server start, and
 * attach rebuilds pending rollbacks from the saved data so restoration continues after a restart.
 */
package dev.tellenex.disasters;

import dev.tellenex.disasters.persistence.BloodRainBlockChange;
import dev.tellenex.disasters.persistence.BloodRainSavedData;
import dev.tellenex.events.EventAreaModel;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class BloodRainService {
    /**
     * Cap on non-player entities weakened around one exposed player in each once-per-20-ticks
     * pulse; extra entities returned by the search are left untouched.
     */
    private static final int MAXIMUM_AFFECTED_MOBS_PER_PLAYER = 48;

    private final EventManager events;
    private final AtmosphericWeatherService weather;
    /**
     * Sweep position per event instance, kept across ticks so each tick continues where the last
     * stopped.
     */
    private final Map<UUID, FillCursor> fillCursors = new LinkedHashMap<>();
    private final Map<UUID, RollbackCursor> rollbackCursors = new LinkedHashMap<>();
    /**
     * Events whose recorded blocks are still being restored; iterated in insertion order on every
     * server tick.
     */
    private final Set<UUID> rollbackEvents = new LinkedHashSet<>();
    /**
     * One key per player and event once residue has been handed out, so a player gets at most one
     * per event until stop or detach clears it.
     */
    private final Set<PlayerEventKey> awardedResidue = new HashSet<>();

    /**
     * Both stay null while no server is attached; tick, beginRollback and processRollbacks do
     * nothing in that state.
     */
    private MinecraftServer server;
    private BloodRainSavedData savedData;

    public BloodRainService(EventManager events, AtmosphericWeatherService weather) {
        this.events = events;
        this.weather = weather;
    }

    /**
     * The stop handler compares server instances so that a stop of some other server does not
     * clear this one's state.
     */
    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::attach);
        ServerTickEvents.END_SERVER_TICK.register(this::processRollbacks);
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> {
            if (server == stopped) {
                detach();
            }
        });
    }

    /**
     * putIfAbsent keeps an existing sweep position if ACTIVE is reported again; RECOVERY or any
     * terminal phase ends staining and queues the recorded blocks for restoration.
     */
    public void phaseChanged(EventSnapshot event) {
        if (event.phase() == EventPhase.ACTIVE) {
            fillCursors.putIfAbsent(event.instanceId(), new FillCursor());
            weather.require(event.instanceId(), false);
        } else if (event.phase() == EventPhase.RECOVERY || event.phase().isTerminal()) {
            fillCursors.remove(event.instanceId());
            weather.release(event.instanceId());
            beginRollback(event.instanceId());
        }
    }

    public void tick(EventSnapshot event, long gameTick) {
        if (server == null || savedData == null || event.phase() != EventPhase.ACTIVE) {
            return;
        }

        // Repeated on every active tick as well as on the phase change, so the weather claim is
        // present even when the cursor was rebuilt by attach.
        weather.require(event.instanceId(), false);
        ServerLevel level = server.overworld();
        FillCursor cursor = fillCursors.computeIfAbsent(event.instanceId(), id -> new FillCursor());
        // An empty list is rebuilt each tick, so a world with no ready chunks is retried rather
        // than skipped for good.
        if (cursor.chunks.isEmpty()) {
            cursor.refresh(level);
        }

        // Work is capped per tick by BLOOD_RAIN_COLUMNS_PER_TICK, and the loop ends early if the
        // refresh found no chunks.
        for (int processed = 0; processed < AtmosphericSafetyModel.BLOOD_RAIN_COLUMNS_PER_TICK && !cursor.chunks.isEmpty(); processed++) {
            long packed = cursor.chunks.get(cursor.chunkIndex);
            int chunkX = ChunkPos.getX(packed);
            int chunkZ = ChunkPos.getZ(packed);
            // getChunkNow does not load the chunk; an unloaded chunk is skipped, yet the cursor
            // still advances past that column.
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) != null) {
                // columnIndex 0 to 255 maps to x offset index % 16 and z offset index / 16; for
                // example, chunk (2, -1) with column 37 gives x = 32 + 5 = 37 and z = -16 + 2 =
                // -14.
                int x = chunkX * 16 + cursor.columnIndex % 16;
                int z = chunkZ * 16 + cursor.columnIndex / 16;
                stainSurfaceWater(level, event, x, z);
            }
            cursor.advance(level);
        }

        // Creature effects run once per 20 game ticks instead of on every tick.
        if (gameTick % 20L == 0L) {
            affectExposedCreatures(event, gameTick);
        }
    }

    public void stop(UUID eventId) {
        fillCursors.remove(eventId);
        weather.release(eventId);
        beginRollback(eventId);
        // Residue awards for this event are dropped here, so the set does not grow with finished
        // events.
        awardedResidue.removeIf(key -> key.eventId().equals(eventId));
    }

    public int pendingChanges() {
        // Counts recorded entries for every event together, not just one, and reports 0 while
        // detached.
        return savedData == null ? 0 : savedData.entries().size();
    }

    public int pendingRollbackEvents() {
        return rollbackEvents.size();
    }

    private void stainSurfaceWater(ServerLevel level, EventSnapshot event, int x, int z) {
        String dimension = dimensionId(level);
        if (!EventAreaModel.contains(event.area(), dimension, x, z)) {
            return;
        }

        // WORLD_SURFACE gives the first open Y above the top non-air block, so openY - 1 is the
        // column's top block; a result at the minimum Y means the column has no block to test.
        int openY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        if (openY <= level.getMinY()) {
            return;
        }

        BlockPos position = new BlockPos(x, openY - 1, z);
        BlockState original = level.getBlockState(position);
        // Only a water source block whose space above sees the sky and whose biome has
        // precipitation is stained; flowing water and covered water stay as they are.
        if (!original.is(Blocks.WATER)
                || !level.getFluidState(position).isSource()
                || !level.canSeeSky(position.above())
                || !level.getBiome(position).value().hasPrecipitation()) {
            return;
        }

        BlockState changed = DisasterBlocks.BLOOD_TAINTED_WATER.defaultBlockState();
        // The block is changed only when track reports true, so every stained block has been
        // recorded for rollback before it is set.
        if (savedData.track(event.instanceId(), dimension, position, original, changed)) {
            level.setBlock(position, changed, 34);
        }
    }

    private void affectExposedCreatures(EventSnapshot event, long gameTick) {
        // Below an intensity of 0.01 nobody is affected or rolled for residue.
        double intensity = AtmosphericEventModel.visualIntensity(event, gameTick);
        if (intensity <= 0.01) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!isExposed(event, player)) {
                continue;
            }

            // A 60-tick effect refreshed every 20 ticks stays on continuously while the player is
            // exposed, and ends about three seconds after exposure stops.
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, true, false, true));
            tryAwardResidue(event, player, intensity);

            // Searches 24 blocks out from the player's box for living non-player entities that are
            // under open sky, in a precipitation biome and inside the event area, which are the
            // same tests isExposed uses for the player.
            List<LivingEntity> nearby = player.level().getEntitiesOfClass(
                    LivingEntity.class,
                    player.getBoundingBox().inflate(24.0),
                    entity -> !(entity instanceof Player)
                            && entity.isAlive()
                            && player.level().canSeeSky(entity.blockPosition())
                            && player.level().getBiome(entity.blockPosition()).value().hasPrecipitation()
                            && EventAreaModel.contains(
                            event.area(),
                            player.level().dimension().identifier().toString(),
                            entity.getX(),
                            entity.getZ()));
            // Only the first 48 in the order returned are weakened; a mob near two exposed players
            // can be given the effect twice in one pulse.
            for (int index = 0; index < Math.min(MAXIMUM_AFFECTED_MOBS_PER_PLAYER, nearby.size()); index++) {
                nearby.get(index).addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, true, false, true));
            }
        }
    }

    private boolean isExposed(EventSnapshot event, ServerPlayer player) {
        String dimension = player.level().dimension().identifier().toString();
        return EventAreaModel.contains(event.area(), dimension, player.getX(), player.getZ())
                && player.level().canSeeSky(player.blockPosition())
                && player.level().getBiome(player.blockPosition()).value().hasPrecipitation();
    }

    /**
     * Each exposed pulse rolls once; with a denominator of 40, the chance per pulse is 1 in 40
     * until the player's single award is made.
     */
    private void tryAwardResidue(EventSnapshot event, ServerPlayer player, double intensity) {
        PlayerEventKey key = new PlayerEventKey(event.instanceId(), player.getUUID());
        if (awardedResidue.contains(key)) {
            return;
        }

        int denominator = AtmosphericEventModel.bloodResidueChanceDenominator(intensity);
        if (player.getRandom().nextInt(denominator) != 0) {
            return;
        }

        ItemStack residue = new ItemStack(DisasterItems.BLOOD_RESIDUE);
        // If the inventory cannot take the item, it is dropped at the player instead of being
        // lost.
        if (!player.addItem(residue)) {
            player.drop(residue, false);
        }
        awardedResidue.add(key);
        player.sendSystemMessage(Component.translatable("message.tellenex.blood_rain.residue"));
    }

    /**
     * Loads or creates the saved data, then rebuilds work from current blood_rain snapshots.
     * Recorded events that no longer have a blood_rain snapshot, and events already marked for
     * rollback, are queued for restoration.
     */
    private void attach(MinecraftServer started) {
        server = started;
        savedData = server.getDataStorage().computeIfAbsent(BloodRainSavedData.TYPE);
        Set<UUID> active = new HashSet<>();
        for (EventSnapshot event : events.snapshots()) {
            if (!event.typeId().equals("blood_rain")) {
                continue;
            }
            active.add(event.instanceId());
            if (event.phase() == EventPhase.ACTIVE) {
                fillCursors.put(event.instanceId(), new FillCursor());
            } else if (event.phase() == EventPhase.RECOVERY) {
                beginRollback(event.instanceId());
            }
        }
        for (UUID eventId : savedData.eventIds()) {
            if (!active.contains(eventId)) {
                beginRollback(eventId);
            }
        }
        for (UUID eventId : savedData.rollbackEvents()) {
            beginRollback(eventId);
        }
    }

    private void detach() {
        server = null;
        savedData = null;
        fillCursors.clear();
        rollbackCursors.clear();
        rollbackEvents.clear();
        awardedResidue.clear();
    }

    /**
     * Does nothing when the event has no recorded blocks. The rollback mark is saved so that
     * attach can resume it, and putIfAbsent keeps an existing cursor's progress.
     */
    private void beginRollback(UUID eventId) {
        if (savedData == null || savedData.entries(eventId).isEmpty()) {
            return;
        }
        savedData.markRollback(eventId);
        rollbackEvents.add(eventId);
        rollbackCursors.putIfAbsent(eventId, new RollbackCursor());
    }

    private void processRollbacks(MinecraftServer tickingServer) {
        if (server == tickingServer && savedData != null) {
            // Iterates over a copy because processRollback can remove the event from
            // rollbackEvents through finishRollback.
            for (UUID eventId : List.copyOf(rollbackEvents)) {
                processRollback(eventId);
            }
        }
    }

    /**
     * Works through a snapshot of the event's entries. Each tick is bounded both by blocks
     * restored and by entries inspected, so a run of skipped entries cannot stall the server tick.
     */
    private void processRollback(UUID eventId) {
        RollbackCursor cursor = rollbackCursors.computeIfAbsent(eventId, id -> new RollbackCursor());
        // An exhausted snapshot is reloaded from the saved data, so entries skipped because their
        // chunk or dimension was missing are tried again on a later pass.
        if (cursor.entries.isEmpty() || cursor.index >= cursor.entries.size()) {
            cursor.refresh(savedData.entries(eventId));
        }
        if (cursor.entries.isEmpty()) {
            finishRollback(eventId);
            return;
        }

        int restored = 0;
        int inspected = 0;
        while (restored < AtmosphericSafetyModel.BLOOD_RAIN_ROLLBACK_BLOCKS_PER_TICK
                && inspected < AtmosphericSafetyModel.BLOOD_RAIN_ROLLBACK_INSPECTIONS_PER_TICK
                && cursor.index < cursor.entries.size()) {
            BloodRainBlockChange entry = cursor.entries.get(cursor.index++);
            inspected++;
            ServerLevel level = findLevel(entry.dimensionId());
            BlockPos position = BlockPos.of(entry.blockPosition());
            // Entries in unloaded chunks or unknown dimensions count as inspected but stay
            // recorded.
            if (level == null || !level.hasChunkAt(position)) {
                continue;
            }
            BlockState current = level.getBlockState(position);
            // Restoration happens only while the block still holds the stained state; if setBlock
            // fails, the entry is kept for a later pass.
            if (current.equals(entry.changedState())) {
                if (level.setBlock(position, entry.originalState(), 34)) {
                    restored++;
                    savedData.clear(entry);
                }
            } else {
                // The block has changed since it was stained, so drop the entry without restoring it.
                savedData.clear(entry);
            }
        }
        // Completion is judged from the saved data rather than the cursor, so the event finishes
        // only once every entry has been cleared.
        if (savedData.entries(eventId).isEmpty()) {
            finishRollback(eventId);
        }
    }

    private void finishRollback(UUID eventId) {
        savedData.finishRollback(eventId);
        rollbackEvents.remove(eventId);
        rollbackCursors.remove(eventId);
    }

    /**
     * Linear scan over the server's levels by dimension id; returns null while detached or when no
     * level matches.
     */
    private ServerLevel findLevel(String wantedDimension) {
        if (server == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (dimensionId(level).equals(wantedDimension)) {
                return level;
            }
        }
        return null;
    }

    private static String dimensionId(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Holds packed positions of the chunks that were ready to send at the last refresh, plus the
     * current chunk and the column within it.
     */
    private static final class FillCursor {
        private final List<Long> chunks = new ArrayList<>();
        private int chunkIndex;
        private int columnIndex;

        private void refresh(ServerLevel level) {
            chunks.clear();
            level.getChunkSource().chunkMap.forEachReadyToSendChunk(chunk -> chunks.add(chunk.getPos().pack()));
            chunkIndex = 0;
            columnIndex = 0;
        }

        /**
         * Moves to the next of the 256 columns; after column 255 it moves to the next chunk, and
         * past the last chunk it rebuilds the list so newly loaded chunks are included.
         */
        private void advance(ServerLevel level) {
            columnIndex++;
            if (columnIndex < 256) {
                return;
            }
            columnIndex = 0;
            chunkIndex++;
            if (chunkIndex >= chunks.size()) {
                refresh(level);
            }
        }
    }

    /**
     * Snapshot of one event's recorded changes and the next entry to inspect.
     */
    private static final class RollbackCursor {
        private List<BloodRainBlockChange> entries = List.of();
        private int index;

        private void refresh(List<BloodRainBlockChange> refreshed) {
            entries = refreshed;
            index = 0;
        }
    }

    private record PlayerEventKey(UUID eventId, UUID playerId) {
    }
}
