/*
 * Puts a time limit on campfires that players light. A use-block callback records an unlit
 * campfire hit with flint and steel or a fire charge as a pending ignition. Each server tick first
 * turns pendings that became lit into expiry game times. It then walks the timers, dropping those
 * whose block is no longer a lit campfire and putting out the expired ones. Timers are loaded from
 * world saved data on server start, and written back when they change and on stop.
 */
package dev.tellenex.campfire;

import dev.tellenex.core.TellenexConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class CampfireService {
    private final TellenexConfig.Campfires config;
    /**
     * Timed campfires, keyed by dimension id and packed position, mapped to the game time they go
     * out. Insertion order is kept, so the saved list comes out in a consistent order.
     */
    private final Map<CampfireKey, Long> timers = new LinkedHashMap<>();
    /**
     * Campfires a player just tried to light, mapped to the last game time at which to keep
     * checking them.
     */
    private final Map<CampfireKey, Long> pendingIgnitions = new LinkedHashMap<>();
    /**
     * Null outside a running server. Tick and persist do nothing while it is null.
     */
    private CampfireTimerSavedData savedData;

    public CampfireService(TellenexConfig.Campfires config) {
        this.config = config;
    }

    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::started);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> stopped());
        ServerTickEvents.END_SERVER_TICK.register(this::tick);

        // Every branch returns PASS, so the normal interaction still happens and this callback
        // only observes it.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!(level instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }
            BlockState state = serverLevel.getBlockState(hit.getBlockPos());
            if (!isCampfire(state) || state.getValue(CampfireBlock.LIT)) {
                return InteractionResult.PASS;
            }
            ItemStack held = player.getItemInHand(hand);
            // Example: used at game time 1000, the entry is kept while the block stays unlit,
            // until a tick sees game time 1002 or later.
            if (held.is(Items.FLINT_AND_STEEL) || held.is(Items.FIRE_CHARGE)) {
                // The campfire is lit after this callback; watch for it over the next few ticks.
                pendingIgnitions.put(key(serverLevel, hit.getBlockPos()), serverLevel.getGameTime() + 2L);
            }
            return InteractionResult.PASS;
        });
    }

    private void started(MinecraftServer server) {
        // Creates empty data when the world has none saved yet.
        savedData = server.getDataStorage().computeIfAbsent(CampfireTimerSavedData.TYPE);
        // Rebuilds the in-memory map from the saved entries, replacing anything left over.
        timers.clear();
        for (CampfireTimerEntry entry : savedData.timers()) {
            timers.put(new CampfireKey(entry.dimension(), entry.blockPosition()), entry.expiresAtGameTime());
        }
    }

    private void stopped() {
        // Saves before savedData is nulled, because persist does nothing once it is null.
        persist();
        timers.clear();
        pendingIgnitions.clear();
        savedData = null;
    }

    private void tick(MinecraftServer server) {
        if (savedData == null) {
            return;
        }
        // Pendings are handled first, so a timer created here is checked in the same pass.
        boolean changed = processPending(server);
        Iterator<Map.Entry<CampfireKey, Long>> iterator = timers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CampfireKey, Long> entry = iterator.next();
            ServerLevel level = level(server, entry.getKey().dimension());
            // Timers for a missing dimension or an unloaded chunk are kept as they are. A campfire
            // whose chunk stayed unloaded past expiry is put out on the first tick it is loaded.
            if (level == null) {
                continue;
            }
            BlockPos position = BlockPos.of(entry.getKey().blockPosition());
            if (!level.isLoaded(position)) {
                continue;
            }
            BlockState state = level.getBlockState(position);
            // The campfire was broken, replaced or put out some other way. The timer is dropped
            // with no effects.
            if (!isCampfire(state) || !state.getValue(CampfireBlock.LIT)) {
                iterator.remove();
                changed = true;
                continue;
            }
            // Example: lit at game time 1000 with a 1200-tick duration, the timer holds 2200 and
            // fires on the first tick at 2200 or later.
            if (CampfireTimerModel.expired(level.getGameTime(), entry.getValue())) {
                extinguish(level, position, state);
                iterator.remove();
                changed = true;
            }
        }
        // Writes to saved data only when the timer map changed this tick.
        if (changed) {
            persist();
        }
    }

    /**
     * Returns true only when a timer was added. Dropping pending entries alone does not count,
     * since they are never saved.
     */
    private boolean processPending(MinecraftServer server) {
        boolean changed = false;
        Iterator<Map.Entry<CampfireKey, Long>> iterator = pendingIgnitions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CampfireKey, Long> entry = iterator.next();
            ServerLevel level = level(server, entry.getKey().dimension());
            if (level == null) {
                iterator.remove();
                continue;
            }
            BlockPos position = BlockPos.of(entry.getKey().blockPosition());
            BlockState state = level.getBlockState(position);
            if (isCampfire(state) && state.getValue(CampfireBlock.LIT)) {
                // With timed burning off, the pending entry is cleared and no timer is made.
                // Relighting a campfire that already has a timer keeps its old expiry.
                if (config.timedBurning() && !timers.containsKey(entry.getKey())) {
                    // The soul flag selects the duration that the config returns for that campfire
                    // kind.
                    boolean soul = state.is(Blocks.SOUL_CAMPFIRE);
                    timers.put(entry.getKey(), level.getGameTime()
                            + config.burnDurationTicks(soul));
                    changed = true;
                }
                iterator.remove();
            } else if (level.getGameTime() >= entry.getValue()) {
                iterator.remove();
            }
        }
        return changed;
    }

    private void persist() {
        if (savedData == null) {
            return;
        }
        // Hands over the full list. The saved data marks itself dirty only if the list differs.
        savedData.replaceTimers(timers.entrySet().stream()
                .map(entry -> new CampfireTimerEntry(
                        entry.getKey().dimension(),
                        entry.getKey().blockPosition(),
                        entry.getValue()))
                .toList());
    }

    /**
     * Plays the extinguish sound and smoke particles above the block, runs the campfire's own
     * dowse handling with no entity, then sets LIT to false.
     */
    private static void extinguish(ServerLevel level, BlockPos position, BlockState state) {
        level.playSound(
                null,
                position,
                SoundEvents.GENERIC_EXTINGUISH_FIRE,
                SoundSource.BLOCKS,
                1.0F,
                1.0F
        );
        level.sendParticles(
                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                position.getX() + 0.5,
                position.getY() + 0.8,
                position.getZ() + 0.5,
                8,
                0.25,
                0.15,
                0.25,
                0.01
        );
        CampfireBlock.dowse(null, level, position, state);
        // Flag 3 combines the neighbour-update and send-to-clients block flags.
        level.setBlock(position, state.setValue(CampfireBlock.LIT, false), 3);
    }

    private static boolean isCampfire(BlockState state) {
        return state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE);
    }

    private static CampfireKey key(ServerLevel level, BlockPos position) {
        // Pending entries and timers use this same key form, so a confirmed ignition maps straight
        // to its timer.
        return new CampfireKey(level.dimension().identifier().toString(), position.asLong());
    }

    private static ServerLevel level(MinecraftServer server, String dimension) {
        // Scans all loaded levels on each lookup and returns null when no dimension id matches.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Record equality by value lets a freshly built key find an existing map entry.
     */
    private record CampfireKey(String dimension, long blockPosition) {
    }
}
