/*
 * Runs the server side of player restraints: one player puts a collar or handcuffs on another
 * through a timed, interruptible process, leads a restrained player by leash, and the wearer
 * escapes by struggling, lockpicking, a timed rhythm game or collar removal with the owner nearby.
 * Worn restraint stacks and handcuff integrity live in PlayerRestraintSavedData, which is loaded
 * when the server starts and released when it stops. Processes, leashes, struggle windows and
 * rhythm attempts live only in memory maps keyed by player UUID. Fabric events feed interactions,
 * damage and deaths into these maps. The end-of-tick callback advances processes, rhythm attempts,
 * handcuff effects and leash pulls in that order, and syncAll broadcasts a state snapshot after
 * each change and on every fifth tick.
 */
package dev.tellenex.social;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.network.RestraintInputPayload;
import dev.tellenex.network.RestraintStatePayload;
import dev.tellenex.social.persistence.PlayerRestraintEntry;
import dev.tellenex.social.persistence.PlayerRestraintSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class RestraintService {
    /**
     * Durations are in game ticks, twenty to a second: a key unlock takes 1.5 seconds, a lockpick
     * 8 seconds and removing a collar with a key 2 seconds.
     */
    private static final int KEY_UNLOCK_TICKS = 30;
    private static final int LOCKPICK_TICKS = 160;
    private static final int COLLAR_KEY_REMOVAL_TICKS = 40;
    /**
     * A process that needs a hold is cancelled once more than this many ticks pass without a
     * HOLD_APPLICATION packet refreshing its lastHoldTick.
     */
    private static final int MAX_HOLD_SILENCE_TICKS = 5;
    private static final int MAX_BLOCKED_SIGHT_TICKS = 15; // three-quarters of a second
    /**
     * Sixteen blocks, squared so it can be compared with distanceToSqr without taking a square
     * root.
     */
    private static final double HEALING_RANGE_SQUARED = 256.0;

    private final TellenexConfig.Restraints config;
    /**
     * Keyed by the actor's UUID, so each player runs at most one process, and a new begin or
     * startEscape replaces the one already there.
     */
    private final Map<UUID, ActiveProcess> processes = new LinkedHashMap<>();
    /**
     * Keyed by the leashed player's UUID, which allows one leash per target.
     */
    private final Map<UUID, LeashState> leashes = new LinkedHashMap<>();
    /**
     * One-second windows per player that cap how many struggle inputs count against handcuff
     * integrity.
     */
    private final Map<UUID, InputWindow> struggleWindows = new HashMap<>();
    private final Map<UUID, RhythmAttempt> rhythmAttempts = new HashMap<>();
    /**
     * Actors hurt since the last process pass. afterDamage fills this set, validProcess reads it,
     * and each tickProcesses pass clears it at the end.
     */
    private final Set<UUID> damageCancelledProcesses = new HashSet<>();
    /**
     * Null before SERVER_STARTED and after SERVER_STOPPED. The status queries check for null and
     * report no restraint in that case.
     */
    private PlayerRestraintSavedData savedData;
    private MinecraftServer server;
    /**
     * Set only while the spiked collar deals its counter-damage, so that hit cannot set off
     * another spike.
     */
    private boolean spikedGuard;

    public RestraintService(TellenexConfig.Restraints config) {
        this.config = config;
    }

    /**
     * Must run once before the server starts, because started is the only place savedData gets
     * loaded. Input packets are queued with server.execute, so receiveInput runs as a server task
     * alongside the tick callbacks.
     */
    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::started);
        ServerLifecycleEvents.SERVER_STOPPED.register(this::stopped);
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        ServerPlayerEvents.JOIN.register(this::joined);
        ServerPlayerEvents.LEAVE.register(this::left);
        // After a respawn the player is a new entity, so a full resync gives clients the new
        // entity ids.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> syncAll(newPlayer.level().getServer()));
        ServerLivingEntityEvents.AFTER_DAMAGE.register(this::afterDamage);
        ServerLivingEntityEvents.AFTER_DEATH.register(this::afterDeath);
        UseEntityCallback.EVENT.register(this::useEntity);
        AttackEntityCallback.EVENT.register(this::attackEntity);
        AttackBlockCallback.EVENT.register(this::attackBlock);
        PlayerBlockBreakEvents.BEFORE.register(this::beforeBlockBreak);
        UseBlockCallback.EVENT.register(this::useBlock);
        UseItemCallback.EVENT.register(this::useItem);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                RestraintCommands.register(dispatcher, this));
        ServerPlayNetworking.registerGlobalReceiver(RestraintInputPayload.TYPE, (payload, context) ->
                context.server().execute(() -> receiveInput(context.player(), payload)));
    }

    /**
     * Status comes from the persisted stacks, and an empty stack means the restraint is not worn.
     */
    public boolean hasCollar(UUID playerId) {
        return savedData != null && !savedData.collar(playerId).isEmpty();
    }

    public boolean hasHandcuffs(UUID playerId) {
        return savedData != null && !savedData.handcuffs(playerId).isEmpty();
    }

    public boolean restrainedForMilk(UUID playerId) {
        return hasCollar(playerId) || hasHandcuffs(playerId);
    }

    public boolean canUseHands(ServerPlayer player) {
        return !hasHandcuffs(player.getUUID());
    }

    public Optional<PlayerRestraintEntry> state(UUID playerId) {
        return savedData == null ? Optional.empty() : savedData.get(playerId);
    }

    /**
     * Only a handcuffed target can be searched, and only by a moderator or by the owner recorded
     * on the cuffs. Collar ownership does not grant a search.
     */
    public boolean canSearch(ServerPlayer viewer, ServerPlayer target) {
        if (!hasHandcuffs(target.getUUID())) return false;
        return isModerator(viewer) || owner(savedData.handcuffs(target.getUUID()))
                .map(data -> data.ownerId().equals(viewer.getUUID())).orElse(false);
    }

    public boolean isLeashed(UUID playerId) {
        return leashes.containsKey(playerId);
    }

    /**
     * True only for a leash tied to a fence at exactly this block. The callbacks use it to stop
     * the leashed player from breaking that fence or its knot.
     */
    public boolean isOwnAnchor(ServerPlayer player, BlockPos position) {
        LeashState state = leashes.get(player.getUUID());
        return state != null && state.anchor != null && state.anchor.equals(position);
    }

    /**
     * The stored collar is cleared before breakInvalidLeash runs, because that method keeps the
     * leash while either restraint remains. The removed stack goes to recipient, or to the target
     * when recipient is null. With returnItem false the stack is simply discarded.
     */
    public void removeCollar(ServerPlayer target, boolean returnItem, ServerPlayer recipient) {
        if (savedData == null) return;
        ItemStack collar = savedData.collar(target.getUUID());
        if (collar.isEmpty()) return;
        savedData.setCollar(target.getUUID(), ItemStack.EMPTY);
        breakInvalidLeash(target.getUUID(), true);
        if (returnItem) giveOrDrop(recipient == null ? target : recipient, collar);
        play(target, SoundEvents.CHAIN_BREAK, 0.8f, 1.15f);
        syncAll(target.level().getServer());
    }

    /**
     * Works like removeCollar for cuffs. Storing integrity 0 and dropping any rhythm attempt stops
     * old escape progress from carrying over to the next pair.
     */
    public void removeHandcuffs(ServerPlayer target, boolean returnItem, ServerPlayer recipient) {
        if (savedData == null) return;
        ItemStack cuffs = savedData.handcuffs(target.getUUID());
        if (cuffs.isEmpty()) return;
        savedData.setHandcuffs(target.getUUID(), ItemStack.EMPTY, 0);
        rhythmAttempts.remove(target.getUUID());
        breakInvalidLeash(target.getUUID(), true);
        if (returnItem) giveOrDrop(recipient == null ? target : recipient, cuffs);
        play(target, SoundEvents.CHAIN_BREAK, 0.9f, 0.9f);
        syncAll(target.level().getServer());
    }

    /**
     * With dropLead true the lead item comes back through dropLead, at the target when they are
     * online.
     */
    public void clearLeash(ServerPlayer target, boolean dropLead) {
        breakLeash(target.getUUID(), dropLead);
    }

    /**
     * Rewrites the owner on the stored collar stack and writes it back, so the saved data records
     * the new owner.
     */
    public void setCollarOwner(ServerPlayer target, ServerPlayer owner) {
        ItemStack stack = savedData.collar(target.getUUID());
        if (stack.isEmpty()) return;
        stack.set(AdminItems.RESTRAINT_OWNER, new RestraintOwnerData(owner.getUUID(), owner.getPlainTextName()));
        savedData.setCollar(target.getUUID(), stack);
        breakInvalidLeash(target.getUUID(), true);
        syncAll(target.level().getServer());
    }

    /**
     * Keeps the current integrity, so changing the owner does not repair the cuffs.
     */
    public void setHandcuffOwner(ServerPlayer target, ServerPlayer owner) {
        ItemStack stack = savedData.handcuffs(target.getUUID());
        if (stack.isEmpty()) return;
        stack.set(AdminItems.RESTRAINT_OWNER, new RestraintOwnerData(owner.getUUID(), owner.getPlainTextName()));
        savedData.setHandcuffs(target.getUUID(), stack, savedData.integrity(target.getUUID()));
        breakInvalidLeash(target.getUUID(), true);
        syncAll(target.level().getServer());
    }

    private void started(MinecraftServer server) {
        this.server = server;
        // computeIfAbsent either loads the persisted restraints or creates an empty store, and a
        // first sync follows.
        savedData = server.getDataStorage().computeIfAbsent(PlayerRestraintSavedData.TYPE);
        syncAll(server);
    }

    /**
     * Only collars, cuffs and integrity survive a restart. Processes, leashes, struggle windows
     * and rhythm attempts all end with the server.
     */
    private void stopped(MinecraftServer server) {
        processes.clear();
        leashes.clear();
        struggleWindows.clear();
        rhythmAttempts.clear();
        damageCancelledProcesses.clear();
        savedData = null;
        this.server = null;
    }

    /**
     * A full sync lets the new player see every restraint and lets everyone else see the new
     * player's restraints.
     */
    private void joined(ServerPlayer player) {
        if (server != null) syncAll(server);
    }

    /**
     * Removes the leaver's own process and any process that targets them, so no actor is left
     * working on an absent player.
     */
    private void left(ServerPlayer player) {
        UUID id = player.getUUID();
        processes.remove(id);
        processes.entrySet().removeIf(entry -> entry.getValue().targetId.equals(id));
        rhythmAttempts.remove(id);
        struggleWindows.remove(id);
        // Break the leaving player's own leash and every leash they were holding.
        breakLeash(id, true);
        // Held targets are collected into a list first, because breakLeash removes entries from
        // leashes and would upset a live iteration.
        List<UUID> heldTargets = leashes.entrySet().stream()
                .filter(entry -> id.equals(entry.getValue().holderId))
                .map(Map.Entry::getKey)
                .toList();
        for (UUID targetId : heldTargets) {
            breakLeash(targetId, true);
        }
    }

    /**
     * Syncing on every fifth tick, four times a second, keeps leash endpoints and slack current
     * between events.
     */
    private void tick(MinecraftServer server) {
        if (savedData == null) return;
        long gameTick = server.overworld().getGameTime();
        tickProcesses(gameTick);
        tickRhythm(gameTick);
        tickEffectsAndWater(server, gameTick);
        tickLeashes(server);
        if (gameTick % 5 == 0) syncAll(server);
    }

    /**
     * A handcuffed actor cannot use anything on an entity. Otherwise the held item picks the
     * action. A key on an unrestrained target, or any unmatched item, falls through to PASS.
     */
    private InteractionResult useEntity(
            Player player, Level level, InteractionHand hand,
            Entity entity, EntityHitResult hitResult
    ) {
        if (level.isClientSide() || !(player instanceof ServerPlayer actor)) return InteractionResult.PASS;
        // Using something on a non-player or on oneself is left to vanilla unless the actor is
        // cuffed.
        if (!(entity instanceof ServerPlayer target) || actor == target) {
            if (hasHandcuffs(actor.getUUID())) return blockedUse(actor);
            return InteractionResult.PASS;
        }
        if (hasHandcuffs(actor.getUUID())) return blockedUse(actor);

        ItemStack held = actor.getItemInHand(hand);
        if (held.is(AdminItems.RESTRAINT_KEY)) {
            // Crouching with a key picks the collar when both restraints are worn. Standing always
            // picks the cuffs.
            if (actor.isCrouching() && hasCollar(target.getUUID())) {
                if (!isModerator(actor) && !isOwner(actor, savedData.collar(target.getUUID()))) return denied(actor);
                return begin(actor, target, ProcessType.REMOVE_COLLAR_KEY, held,
                        COLLAR_KEY_REMOVAL_TICKS, true, false);
            }
            if (hasHandcuffs(target.getUUID())) {
                if (!isModerator(actor) && !isOwner(actor, savedData.handcuffs(target.getUUID()))) return denied(actor);
                return begin(actor, target, ProcessType.UNLOCK_CUFFS_KEY, held, KEY_UNLOCK_TICKS, true, false);
            }
        }
        // A lockpick needs no ownership, unlike the key, but it takes much longer.
        if (held.is(AdminItems.LOCKPICK) && hasHandcuffs(target.getUUID())) {
            return begin(actor, target, ProcessType.LOCKPICK_CUFFS, held, LOCKPICK_TICKS, true, false);
        }
        if (held.is(AdminItems.COLLAR)) {
            if (hasCollar(target.getUUID())) return denied(actor);
            return begin(actor, target, ProcessType.APPLY_COLLAR, held,
                    config.collarApplicationTicks(), true, true);
        }
        if (held.is(AdminItems.HANDCUFFS)) {
            if (hasHandcuffs(target.getUUID())) return denied(actor);
            return begin(actor, target, ProcessType.APPLY_CUFFS, held,
                    config.handcuffApplicationTicks(), true, true);
        }
        // Only a player wearing a collar or cuffs can be leashed.
        if (held.is(Items.LEAD) && (hasCollar(target.getUUID()) || hasHandcuffs(target.getUUID()))) {
            return attachLeash(actor, target, held);
        }
        // An empty hand while crouching opens the search. SUCCESS_SERVER consumes the click so
        // vanilla does nothing more with it.
        if (held.isEmpty() && actor.isCrouching() && canSearch(actor, target)) {
            openSearch(actor, target);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    private InteractionResult attackEntity(
            Player player, Level level, InteractionHand hand,
            Entity entity, EntityHitResult hitResult
    ) {
        // Hitting the knot of one's own anchor fails, so a leashed player cannot free themselves
        // by breaking it.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && entity instanceof LeashFenceKnotEntity knot
                && isOwnAnchor(serverPlayer, knot.blockPosition())) return InteractionResult.FAIL;
        // FAIL cancels the attack, so cuffed players cannot hit entities.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer && hasHandcuffs(serverPlayer.getUUID())) {
            recordVanillaStruggle(serverPlayer, RestraintInputPayload.Action.STRUGGLE_ATTACK);
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    private InteractionResult attackBlock(
            Player player, Level level, InteractionHand hand,
            BlockPos position, Direction direction
    ) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer && hasHandcuffs(serverPlayer.getUUID())) {
            recordVanillaStruggle(serverPlayer, RestraintInputPayload.Action.STRUGGLE_ATTACK);
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /**
     * Returning false cancels the break. A cuffed player can break nothing, and a player tied to a
     * fence cannot break that fence.
     */
    private boolean beforeBlockBreak(
            Level level, Player player, BlockPos position,
            BlockState state, BlockEntity blockEntity
    ) {
        if (!(player instanceof ServerPlayer serverPlayer)) return true;
        return !hasHandcuffs(serverPlayer.getUUID()) && !isOwnAnchor(serverPlayer, position);
    }

    private InteractionResult useBlock(
            Player player, Level level, InteractionHand hand, BlockHitResult hitResult
    ) {
        if (level.isClientSide() || !(player instanceof ServerPlayer actor)) return InteractionResult.PASS;
        if (hasHandcuffs(actor.getUUID())) return blockedUse(actor);
        ItemStack held = actor.getItemInHand(hand);
        // Only a lead used on a block in the fences tag goes on; anything else is left to vanilla.
        if (!held.is(Items.LEAD) || !level.getBlockState(hitResult.getBlockPos()).is(BlockTags.FENCES)) {
            return InteractionResult.PASS;
        }
        // Move every leash this player is holding onto the clicked fence.
        boolean anchored = false;
        for (LeashState leash : leashes.values()) {
            // Only leashes held by this player move, and anchored ones stay where they are.
            // Clearing holderId keeps each leash with either a holder or an anchor. The lead item
            // is not consumed here, and getOrCreateKnot puts a visible knot on the fence.
            if (actor.getUUID().equals(leash.holderId) && leash.anchor == null) {
                leash.anchor = hitResult.getBlockPos().immutable();
                leash.holderId = null;
                LeashFenceKnotEntity.getOrCreateKnot(level, hitResult.getBlockPos());
                anchored = true;
            }
        }
        // PASS lets vanilla's own fence-lead handling run when this player held no leashes.
        if (!anchored) return InteractionResult.PASS;
        play(actor, SoundEvents.LEAD_TIED, 1.0f, 1.0f);
        syncAll(actor.level().getServer());
        return InteractionResult.SUCCESS_SERVER;
    }

    private InteractionResult useItem(Player player, Level level, InteractionHand hand) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && hasHandcuffs(serverPlayer.getUUID())) {
            recordVanillaStruggle(serverPlayer, RestraintInputPayload.Action.STRUGGLE_USE);
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /**
     * Common entry for the timed interactions. It rejects dead, spectating or out-of-range
     * players, creative targets, actors in different levels and an actor who was hurt recently.
     * For health-gated actions, RestraintModel then decides from the target's health whether the
     * restraint can be forced.
     */
    private InteractionResult begin(
            ServerPlayer actor, ServerPlayer target, ProcessType type,
            ItemStack held, int duration, boolean requiresHold, boolean healthGate
    ) {
        if (!actor.isAlive() || !target.isAlive() || actor.isSpectator() || target.isSpectator()
                || target.isCreative() || actor.level() != target.level()
                || actor.distanceToSqr(target) > config.applicationRange() * config.applicationRange()
                || actor.hurtTime > 0) {
            return denied(actor);
        }
        if (healthGate && !RestraintModel.canForceApply(
                target.getHealth(), target.getMaxHealth(), config.requiredHealthFraction())) {
            actor.sendOverlayMessage(Component.translatable(
                    "message.tellenex.restraint.target_too_healthy").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        long tick = actor.level().getGameTime();
        // The start tick and the first hold tick are both now, which gives the client
        // MAX_HOLD_SILENCE_TICKS to send its first hold packet. The single-item copy is what
        // validProcess compares with the main hand, so a change in stack count does not cancel,
        // but swapping items does.
        processes.put(actor.getUUID(), new ActiveProcess(
                type, actor.getUUID(), target.getUUID(), held.copyWithCount(1), tick, tick, duration,
                requiresHold, healthGate));
        actor.sendOverlayMessage(Component.translatable(type.startKey()).withStyle(ChatFormatting.GRAY));
        target.sendOverlayMessage(Component.translatable(type.targetKey()).withStyle(ChatFormatting.RED));
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Validates, times and finishes each process in one pass. iterator.remove drops finished or
     * failed entries while iterating, and only the actor receives the cancel message.
     */
    private void tickProcesses(long gameTick) {
        Iterator<Map.Entry<UUID, ActiveProcess>> iterator = processes.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveProcess process = iterator.next().getValue();
            ServerPlayer actor = player(process.actorId);
            ServerPlayer target = player(process.targetId);
            if (!validProcess(process, actor, target, gameTick)) {
                cancelProcess(actor);
                iterator.remove();
                continue;
            }
            // Cancel once line of sight has stayed blocked longer than a short grace window.
            if (actor.hasLineOfSight(target)) process.blockedSightTicks = 0;
            else process.blockedSightTicks++;
            if (process.blockedSightTicks > MAX_BLOCKED_SIGHT_TICKS) {
                cancelProcess(actor);
                iterator.remove();
                continue;
            }
            long elapsed = gameTick - process.startedAtTick;
            // For example, 15 ticks into a 30-tick unlock gives 15 * 100 / 30 = 50 percent, and
            // min keeps the display at no more than 100.
            int percent = (int) Math.min(100, elapsed * 100 / process.durationTicks);
            actor.sendOverlayMessage(Component.translatable(process.type.progressKey(), percent)
                    .withStyle(ChatFormatting.GRAY));
            target.sendOverlayMessage(Component.translatable(process.type.targetKey())
                    .withStyle(ChatFormatting.RED));
            // A process finishes on the first tick where elapsed reaches its duration, so a
            // 30-tick unlock completes 30 ticks after it began.
            if (elapsed < process.durationTicks) continue;
            finishProcess(process, actor, target);
            iterator.remove();
        }
        // A damage flag only cancels processes in the pass right after the hit.
        damageCancelledProcesses.clear();
    }

    /**
     * The order of checks decides which rules apply to self-escapes. SELF_REMOVE_COLLAR returns
     * before the item check because its expected stack is empty, and SELF_LOCKPICK_CUFFS returns
     * before the health gate and the facing check.
     */
    private boolean validProcess(ActiveProcess process, ServerPlayer actor, ServerPlayer target, long gameTick) {
        if (actor == null || target == null || !actor.isAlive() || !target.isAlive()
                || actor.level() != target.level()
                || actor.distanceToSqr(target) > config.applicationRange() * config.applicationRange()
                || damageCancelledProcesses.contains(actor.getUUID())) {
            return false;
        }
        // Only processes started through begin set requiresHold, so self-escapes need no hold
        // packets.
        if (process.requiresHold && gameTick - process.lastHoldTick > MAX_HOLD_SILENCE_TICKS) return false;
        if (process.type == ProcessType.SELF_REMOVE_COLLAR) {
            return actor == target && hasCollar(actor.getUUID());
        }
        // The main hand must still hold the same item the process started with.
        if (!ItemStack.isSameItemSameComponents(actor.getMainHandItem(), process.expectedStack)) return false;
        if (process.type == ProcessType.SELF_LOCKPICK_CUFFS) return actor == target && hasHandcuffs(actor.getUUID());
        if (process.healthGate && !RestraintModel.canForceApply(
                target.getHealth(), target.getMaxHealth(), config.requiredHealthFraction())) {
            return false;
        }
        // The actor must face the target: the dot product of the look vector with the unit vector
        // to the target's eyes must be at least 0.2, which is within about 78 degrees of straight
        // ahead.
        Vec3 toward = target.getEyePosition().subtract(actor.getEyePosition()).normalize();
        return actor.getLookAngle().dot(toward) >= 0.2;
    }

    /**
     * Tools are damaged after the removal and read from the main hand, which validProcess checked
     * against the expected item earlier in the same pass.
     */
    private void finishProcess(ActiveProcess process, ServerPlayer actor, ServerPlayer target) {
        switch (process.type) {
            case APPLY_COLLAR -> applyCollar(actor, target);
            case APPLY_CUFFS -> applyHandcuffs(actor, target);
            case REMOVE_COLLAR_KEY -> {
                removeCollar(target, true, actor);
                damageTool(actor, actor.getMainHandItem());
            }
            case UNLOCK_CUFFS_KEY -> {
                removeHandcuffs(target, true, actor);
                damageTool(actor, actor.getMainHandItem());
            }
            case LOCKPICK_CUFFS -> {
                removeHandcuffs(target, true, actor);
                damageTool(actor, actor.getMainHandItem());
            }
            case SELF_LOCKPICK_CUFFS -> {
                removeHandcuffs(target, true, target);
                damageTool(target, target.getMainHandItem());
            }
            case SELF_REMOVE_COLLAR -> {
                removeCollar(target, true, target);
                target.sendSystemMessage(Component.translatable(
                                "message.tellenex.restraint.self_remove_success")
                        .withStyle(ChatFormatting.GREEN));
            }
        }
    }

    /**
     * The re-check stops a second collar process finishing on the same target in the same pass.
     * The copy is taken before shrink, so the stored collar is unaffected, and its owner becomes
     * the player who applied it.
     */
    private void applyCollar(ServerPlayer actor, ServerPlayer target) {
        if (hasCollar(target.getUUID())) return;
        ItemStack collar = actor.getMainHandItem().copyWithCount(1);
        collar.set(AdminItems.RESTRAINT_OWNER, new RestraintOwnerData(
                actor.getUUID(), actor.getPlainTextName()));
        if (!actor.isCreative()) actor.getMainHandItem().shrink(1);
        savedData.setCollar(target.getUUID(), collar);
        play(target, SoundEvents.CHAIN_PLACE, 0.8f, 1.2f);
        actor.sendOverlayMessage(Component.translatable(
                "message.tellenex.restraint.collar_applied", target.getDisplayName())
                .withStyle(ChatFormatting.GREEN));
        syncAll(actor.level().getServer());
    }

    private void applyHandcuffs(ServerPlayer actor, ServerPlayer target) {
        if (hasHandcuffs(target.getUUID())) return;
        ItemStack cuffs = actor.getMainHandItem().copyWithCount(1);
        cuffs.set(AdminItems.RESTRAINT_OWNER, new RestraintOwnerData(
                actor.getUUID(), actor.getPlainTextName()));
        if (!actor.isCreative()) actor.getMainHandItem().shrink(1);
        // Fresh cuffs start at the configured integrity, which struggling counts down.
        // stopUsingItem interrupts anything the target was using, such as eating or drawing a bow.
        savedData.setHandcuffs(target.getUUID(), cuffs, config.handcuffIntegrity());
        target.stopUsingItem();
        play(target, SoundEvents.CHAIN_PLACE, 1.0f, 0.8f);
        actor.sendOverlayMessage(Component.translatable(
                "message.tellenex.restraint.cuffs_applied", target.getDisplayName())
                .withStyle(ChatFormatting.GREEN));
        syncAll(actor.level().getServer());
    }

    /**
     * The payload comes from the client, so a hold only refreshes the process when its entity id,
     * looked up in the sender's level, matches this process's target.
     */
    private void receiveInput(ServerPlayer player, RestraintInputPayload payload) {
        switch (payload.action()) {
            case HOLD_APPLICATION -> {
                ActiveProcess process = processes.get(player.getUUID());
                if (process != null && process.targetId.equals(entityUuid(player.level(), payload.targetEntityId()))) {
                    process.lastHoldTick = player.level().getGameTime();
                }
            }
            case STRUGGLE_ATTACK, STRUGGLE_USE -> recordStruggle(player, payload.action());
            case START_ESCAPE -> startEscape(player);
        }
    }

    /**
     * While a rhythm attempt runs, inputs go to that attempt and cost the cuffs no integrity.
     */
    private void recordStruggle(ServerPlayer player, RestraintInputPayload.Action input) {
        if (!hasHandcuffs(player.getUUID())) return;
        long gameTick = player.level().getGameTime();
        RhythmAttempt rhythm = rhythmAttempts.get(player.getUUID());
        if (rhythm != null) {
            rhythmInput(player, rhythm, input, gameTick);
            return;
        }
        InputWindow window = struggleWindows.computeIfAbsent(player.getUUID(), ignored -> new InputWindow(gameTick));
        // Windows last 20 ticks. With a limit of 5, inputs at ticks 0 to 4 count, a sixth input
        // before tick 20 is ignored, and an input at tick 20 or later opens a new window.
        if (gameTick - window.startedAtTick >= 20) {
            window.startedAtTick = gameTick;
            window.inputs = 0;
        }
        if (window.inputs >= config.maximumStruggleInputsPerSecond()) return;
        window.inputs++;
        // Each counted input takes one point of integrity, and the floor at zero keeps the stored
        // value from going negative.
        int remaining = Math.max(0, savedData.integrity(player.getUUID()) - 1);
        savedData.setIntegrity(player.getUUID(), remaining);
        player.sendOverlayMessage(Component.translatable(
                "message.tellenex.restraint.integrity", remaining, config.handcuffIntegrity())
                .withStyle(ChatFormatting.GRAY));
        if (remaining == 0) {
            // Cuffs broken by struggling are not returned to anyone, and their item is lost.
            removeHandcuffs(player, false, null);
            player.sendSystemMessage(Component.translatable("message.tellenex.restraint.broke_free")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    private void recordVanillaStruggle(ServerPlayer player, RestraintInputPayload.Action input) {
        // Intentionally empty: struggles are counted from client input packets only.
    }

    /**
     * Escape options are tried in order. A lockpick in the main hand starts self-lockpicking.
     * Otherwise an isolated cuffed player starts the rhythm game. Only a player without cuffs
     * reaches collar self-removal, which needs the collar's owner online in the same level and
     * within range.
     */
    private void startEscape(ServerPlayer player) {
        if (hasHandcuffs(player.getUUID())) {
            if (player.getMainHandItem().is(AdminItems.LOCKPICK)) {
                long tick = player.level().getGameTime();
                // Self-lockpicking needs no hold and has no health gate, but the tick loop still
                // checks that the lockpick stays in the main hand.
                processes.put(player.getUUID(), new ActiveProcess(ProcessType.SELF_LOCKPICK_CUFFS,
                        player.getUUID(), player.getUUID(), player.getMainHandItem().copyWithCount(1),
                        tick, tick, LOCKPICK_TICKS, false, false));
                player.sendOverlayMessage(Component.translatable(
                                ProcessType.SELF_LOCKPICK_CUFFS.startKey())
                        .withStyle(ChatFormatting.GRAY));
                return;
            }
            if (!isolated(player)) {
                player.sendOverlayMessage(Component.translatable(
                        "message.tellenex.restraint.rhythm_not_alone").withStyle(ChatFormatting.RED));
                return;
            }
            long tick = player.level().getGameTime();
            // The first beat is due one interval from now. Any running process is left alone.
            rhythmAttempts.put(player.getUUID(), new RhythmAttempt(tick + RestraintModel.RHYTHM_INTERVAL_TICKS));
            player.sendSystemMessage(Component.translatable("message.tellenex.restraint.rhythm_started")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        if (!hasCollar(player.getUUID())) return;
        Optional<RestraintOwnerData> owner = owner(savedData.collar(player.getUUID()));
        ServerPlayer ownerPlayer = owner.map(data -> player(data.ownerId())).orElse(null);
        if (ownerPlayer == null || ownerPlayer.level() != player.level()
                || ownerPlayer.distanceToSqr(player) > RestraintModel.COLLAR_SELF_REMOVAL_OWNER_RANGE * RestraintModel.COLLAR_SELF_REMOVAL_OWNER_RANGE) {
            player.sendOverlayMessage(Component.translatable("message.tellenex.restraint.owner_too_far")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        long tick = player.level().getGameTime();
        // The expected stack is empty and no start message is sent. The player sees only the
        // progress overlay that tickProcesses sends on each tick.
        processes.put(player.getUUID(), new ActiveProcess(ProcessType.SELF_REMOVE_COLLAR,
                player.getUUID(), player.getUUID(), ItemStack.EMPTY, tick, tick,
                RestraintModel.COLLAR_SELF_REMOVAL_TICKS, false, false));
    }

    /**
     * An attempt fails when the player leaves, dies or loses the cuffs, when another player comes
     * within range, or when the current beat's window passes without input.
     */
    private void tickRhythm(long gameTick) {
        Iterator<Map.Entry<UUID, RhythmAttempt>> iterator = rhythmAttempts.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, RhythmAttempt> entry = iterator.next();
            ServerPlayer player = player(entry.getKey());
            RhythmAttempt attempt = entry.getValue();
            if (player == null || !player.isAlive() || !hasHandcuffs(entry.getKey())
                    || !isolated(player) || gameTick > attempt.expectedTick + RestraintModel.RHYTHM_WINDOW_TICKS) {
                if (player != null) rhythmFailed(player);
                iterator.remove();
                continue;
            }
            // until counts the ticks to the next beat and is shown as zero once the beat is due
            // but its window is still open.
            long until = attempt.expectedTick - gameTick;
            player.sendOverlayMessage(Component.translatable(
                            attempt.expectedAction() == RestraintInputPayload.Action.STRUGGLE_ATTACK
                                    ? "message.tellenex.restraint.rhythm.attack"
                                    : "message.tellenex.restraint.rhythm.use",
                            attempt.hits + 1, RestraintModel.RHYTHM_BEATS, Math.max(0, until))
                    .withStyle(attempt.expectedAction() == RestraintInputPayload.Action.STRUGGLE_ATTACK
                            ? ChatFormatting.RED : ChatFormatting.AQUA));
        }
    }

    private void rhythmInput(
            ServerPlayer player, RhythmAttempt attempt,
            RestraintInputPayload.Action input, long gameTick
    ) {
        // One bad input ends the attempt: the wrong button, timing that RestraintModel.rhythmHit
        // rejects, or company nearby.
        if (!isolated(player) || input != attempt.expectedAction()
                || !RestraintModel.rhythmHit(gameTick, attempt.expectedTick)) {
            rhythmAttempts.remove(player.getUUID());
            rhythmFailed(player);
            return;
        }
        attempt.hits++;
        // Pitch rises with each hit; for example, six hits give 0.7 + 6 / 120 = 0.75.
        play(player, SoundEvents.NOTE_BLOCK_HAT.value(), 0.5f, 0.7f + attempt.hits / 120.0f);
        // On success the cuffs are returned to the player, unlike cuffs broken by struggling to
        // zero integrity.
        if (attempt.hits >= RestraintModel.RHYTHM_BEATS) {
            rhythmAttempts.remove(player.getUUID());
            removeHandcuffs(player, true, player);
            player.sendSystemMessage(Component.translatable("message.tellenex.restraint.rhythm_success")
                    .withStyle(ChatFormatting.GREEN));
            return;
        }
        // The next beat is scheduled from the previous expected tick, not from the input tick, so
        // early or late hits inside the window do not shift the rhythm.
        attempt.expectedTick += RestraintModel.RHYTHM_INTERVAL_TICKS;
    }

    private void rhythmFailed(ServerPlayer player) {
        player.sendOverlayMessage(Component.translatable("message.tellenex.restraint.rhythm_failed")
                .withStyle(ChatFormatting.RED));
        play(player, SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.7f);
    }

    /**
     * The limit is RHYTHM_ISOLATION_RANGE squared. Players in other levels and spectators do not count.
     */
    private boolean isolated(ServerPlayer player) {
        // Scans every online player, so the cost grows with the player count.
        double maximum = RestraintModel.RHYTHM_ISOLATION_RANGE * RestraintModel.RHYTHM_ISOLATION_RANGE;
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            if (other == player || other.level() != player.level() || other.isSpectator()) continue;
            if (other.distanceToSqr(player) <= maximum) return false;
        }
        return true;
    }

    private void tickEffectsAndWater(MinecraftServer server, long gameTick) {
        // Runs for every online player on each tick, whether or not they are restrained.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            if (hasHandcuffs(id)) {
                // Stopping item use on every tick also covers uses that began before the cuffs
                // went on.
                player.stopUsingItem();
                if (player.isInWater()) {
                    player.setSprinting(false);
                    Vec3 velocity = player.getDeltaMovement();
                    // A cuffed swimmer's horizontal speed is multiplied by 0.72 on each tick and
                    // their upward speed is capped at 0.08. For example, (0.5, 0.3, 0) becomes
                    // (0.36, 0.08, 0).
                    player.setDeltaMovement(
                            velocity.x * 0.72,
                            Math.min(velocity.y, 0.08),
                            velocity.z * 0.72);
                }
            }
            // Healing is checked once a second. Regeneration lasts 50 ticks, one level-0 healing
            // interval, so each refresh lands before it runs out and reaches a healing tick. The
            // effect is ambient, has no particles and shows its icon.
            if (gameTick % 20 != 0 || !hasCollar(id)) continue;
            ItemStack collar = savedData.collar(id);
            int healing = RestraintEnchantments.level(
                    player.level(), collar, RestraintEnchantments.HEALING);
            if (healing <= 0) continue;
            // Regeneration is given only when the collar's owner is online, in the same level and
            // within sixteen blocks.
            ServerPlayer collarOwner = owner(collar).map(data -> player(data.ownerId())).orElse(null);
            if (collarOwner != null && collarOwner.level() == player.level()
                    && collarOwner.distanceToSqr(player) <= HEALING_RANGE_SQUARED) {
                player.addEffect(new MobEffectInstance(
                        MobEffects.REGENERATION, 50, 0, true, false, true));
            }
        }
    }

    /**
     * First flags the damaged player's own process for cancellation, then applies the spiked
     * collar's counter-damage.
     */
    private void afterDamage(
            LivingEntity victim, DamageSource source, float baseDamageTaken,
            float damageTaken, boolean blocked
    ) {
        if (victim instanceof ServerPlayer damaged && processes.containsKey(damaged.getUUID())) {
            damageCancelledProcesses.add(damaged.getUUID());
        }
        // Only direct hits from a living attacker can set off spikes. Projectiles, indirect
        // sources, blocked hits and hits during another spike are skipped.
        if (spikedGuard || blocked || !(victim instanceof ServerPlayer player)
                || !hasCollar(player.getUUID()) || !(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker || source.is(DamageTypeTags.IS_PROJECTILE)) {
            return;
        }
        ItemStack collar = savedData.collar(player.getUUID());
        int level = RestraintEnchantments.level(player.level(), collar, RestraintEnchantments.SPIKED);
        if (level <= 0) return;

        spikedGuard = true;
        try {
            // nextInt(2) yields 0 or 1, so spikes deal 1 or 2 damage, as thorns damage from the
            // wearer.
            attacker.hurtServer(player.level(), player.damageSources().thorns(player),
                    1.0f + player.getRandom().nextInt(2));
        } finally {
            // finally clears the guard even if hurtServer throws, so spikes cannot stay switched
            // off.
            spikedGuard = false;
        }
    }

    /**
     * Ends the dead player's own process and rhythm attempt and breaks their leash with the lead
     * dropped. Processes that target the dead player fail validProcess on the next tick.
     */
    private void afterDeath(LivingEntity entity, DamageSource source) {
        if (!(entity instanceof ServerPlayer player) || savedData == null) return;
        processes.remove(player.getUUID());
        rhythmAttempts.remove(player.getUUID());
        breakLeash(player.getUUID(), true);
        // On death the collar goes to the player through giveOrDrop while the inventory is kept;
        // otherwise it is dropped at the body, like the cuffs.
        if (!config.collarPersistsOnDeath()) {
            // Read before removeCollar clears it, so the drop below still has the stack.
            ItemStack collar = savedData.collar(player.getUUID());
            boolean keepInventory = player.level().getGameRules().get(GameRules.KEEP_INVENTORY);
            removeCollar(player, keepInventory, player);
            if (!keepInventory && !collar.isEmpty()) player.spawnAtLocation(player.level(), collar.copy());
        }
        if (!config.handcuffsPersistOnDeath()) dropHandcuffsOnDeath(player);
    }

    /**
     * Cuffs always drop at the body regardless of keepInventory. The leash has already been broken
     * by afterDeath.
     */
    private void dropHandcuffsOnDeath(ServerPlayer player) {
        ItemStack cuffs = savedData.handcuffs(player.getUUID());
        if (cuffs.isEmpty()) return;
        savedData.setHandcuffs(player.getUUID(), ItemStack.EMPTY, 0);
        rhythmAttempts.remove(player.getUUID());
        player.spawnAtLocation(player.level(), cuffs.copy());
        syncAll(player.level().getServer());
    }

    private InteractionResult attachLeash(ServerPlayer actor, ServerPlayer target, ItemStack lead) {
        // Authority is the owner recorded on the cuffs when cuffs are worn, otherwise the owner on
        // the collar. Moderators skip this check.
        UUID authority = authority(target.getUUID());
        if (!isModerator(actor) && !actor.getUUID().equals(authority)) return denied(actor);
        // A target who is already leashed is refused rather than moved to a new holder.
        if (leashes.containsKey(target.getUUID())) return denied(actor);
        if (!actor.isCreative()) lead.shrink(1);
        leashes.put(target.getUUID(), new LeashState(actor.getUUID(), null));
        play(target, SoundEvents.LEAD_TIED, 0.9f, 1.0f);
        syncAll(actor.level().getServer());
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * On each tick a leash is dropped when its target is offline or dead, its endpoint is gone, or
     * the target wears neither restraint. It snaps at the break distance, and otherwise the target
     * is pulled with a strength chosen by RestraintModel.
     */
    private void tickLeashes(MinecraftServer server) {
        Iterator<Map.Entry<UUID, LeashState>> iterator = leashes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, LeashState> entry = iterator.next();
            ServerPlayer target = player(entry.getKey());
            LeashState leash = entry.getValue();
            Vec3 endpoint = leashEndpoint(target, leash);
            if (target == null || endpoint == null || !target.isAlive()
                    || (!hasCollar(entry.getKey()) && !hasHandcuffs(entry.getKey()))) {
                dropLead(target, leash);
                iterator.remove();
                continue;
            }
            double distance = target.position().distanceTo(endpoint);
            if (distance >= config.leashBreakDistance()) {
                dropLead(target, leash);
                play(target, SoundEvents.LEAD_BREAK, 1.0f, 1.0f);
                iterator.remove();
                continue;
            }
            int tight = RestraintEnchantments.level(
                    target.level(), savedData.collar(target.getUUID()), RestraintEnchantments.TIGHT_LEASH);
            // The collar's tight-leash enchantment level goes into RestraintModel, which uses it
            // with the configured base distances to set where pulling starts and where it turns
            // strong.
            double pullStart = RestraintModel.pullStartDistance(tight, config.leashPullDistance());
            double strong = RestraintModel.strongPullDistance(tight, config.leashStrongPullDistance());
            double strength = RestraintModel.pullStrength(
                    distance, pullStart, strong, config.leashBreakDistance());
            if (strength > 0) {
                // The pull runs along the unit vector toward the endpoint. Its vertical part is
                // scaled by 0.35 and floored at zero, so the leash can lift the target but never
                // drags them down.
                Vec3 pull = endpoint.subtract(target.position()).normalize().scale(strength);
                target.setDeltaMovement(target.getDeltaMovement().add(
                        pull.x, Math.max(0, pull.y * 0.35), pull.z));
                // hurtMarked makes the server send the changed velocity to the player's client,
                // which otherwise would not take the pull.
                target.hurtMarked = true;
                if (target.isFallFlying()) target.stopFallFlying();
            }
        }
    }

    /**
     * A null result means the leash cannot continue: the anchor block is no longer a fence, or the
     * holder is offline, in another level or dead.
     */
    private Vec3 leashEndpoint(ServerPlayer target, LeashState leash) {
        if (target == null) return null;
        if (leash.anchor != null) {
            return target.level().getBlockState(leash.anchor).is(BlockTags.FENCES)
                    ? Vec3.atCenterOf(leash.anchor).add(0, 0.15, 0) : null;
        }
        ServerPlayer holder = player(leash.holderId);
        return holder == null || holder.level() != target.level() || !holder.isAlive()
                ? null : holder.getRopeHoldPosition(1.0f);
    }

    /**
     * A leash survives as long as either restraint is still worn.
     */
    private void breakInvalidLeash(UUID targetId, boolean dropLead) {
        if (!hasCollar(targetId) && !hasHandcuffs(targetId)) breakLeash(targetId, dropLead);
    }

    private void breakLeash(UUID targetId, boolean dropLead) {
        LeashState leash = leashes.remove(targetId);
        if (leash == null) return;
        ServerPlayer target = player(targetId);
        if (dropLead) dropLead(target, leash);
        if (target != null) {
            play(target, SoundEvents.LEAD_BREAK, 1.0f, 1.0f);
            syncAll(target.level().getServer());
        }
    }

    /**
     * The lead drops at the target when they are online, otherwise at the holder. When neither is
     * online, no lead drops.
     */
    private void dropLead(ServerPlayer target, LeashState leash) {
        if (target != null) target.spawnAtLocation(target.level(), new ItemStack(Items.LEAD));
        else if (leash.holderId != null) {
            ServerPlayer holder = player(leash.holderId);
            if (holder != null) holder.spawnAtLocation(holder.level(), new ItemStack(Items.LEAD));
        }
    }

    private void openSearch(ServerPlayer actor, ServerPlayer target) {
        // Opens a five-row chest menu backed by a SearchContainer, which gets the actor, the
        // target and this service.
        actor.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new ChestMenu(
                MenuType.GENERIC_9x5, id, inventory, new SearchContainer(actor, target, this), 5),
                Component.translatable("container.tellenex.search", target.getDisplayName())));
    }

    /**
     * Builds one entry for each online player who wears a collar or cuffs or is leashed, and sends
     * the same payload to every player. An undyed collar uses a fixed default color, the endpoint
     * falls back to zero, the holder entity id is -1 when there is no holder, and the last flag is
     * true when the player is unleashed or within the pull distance.
     */
    private void syncAll(MinecraftServer server) {
        if (savedData == null) return;
        List<RestraintStatePayload.Entry> entries = new ArrayList<>();
        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            boolean collar = hasCollar(target.getUUID());
            boolean cuffs = hasHandcuffs(target.getUUID());
            LeashState leash = leashes.get(target.getUUID());
            if (!collar && !cuffs && leash == null) continue;
            ItemStack collarStack = savedData.collar(target.getUUID());
            int color = collarStack.getOrDefault(DataComponents.DYED_COLOR, new DyedItemColor(0x18181B)).rgb();
            boolean endpointEntity = leash != null && leash.holderId != null;
            ServerPlayer holder = endpointEntity ? player(leash.holderId) : null;
            Vec3 endpoint = leash == null ? Vec3.ZERO : leashEndpoint(target, leash);
            if (endpoint == null) endpoint = Vec3.ZERO;
            entries.add(new RestraintStatePayload.Entry(target.getId(), collar, color, cuffs,
                    leash != null, endpointEntity && holder != null, holder == null ? -1 : holder.getId(),
                    endpoint.x, endpoint.y, endpoint.z,
                    leash == null || target.position().distanceTo(endpoint) <= config.leashPullDistance()));
        }
        RestraintStatePayload payload = RestraintStatePayload.of(entries);
        for (ServerPlayer receiver : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(receiver, payload);
        }
    }

    private UUID authority(UUID targetId) {
        ItemStack cuffs = savedData.handcuffs(targetId);
        // The cuff owner takes precedence. Cuffs without owner data give null rather than falling
        // back to the collar's owner.
        if (!cuffs.isEmpty()) return owner(cuffs).map(RestraintOwnerData::ownerId).orElse(null);
        return owner(savedData.collar(targetId)).map(RestraintOwnerData::ownerId).orElse(null);
    }

    private Optional<RestraintOwnerData> owner(ItemStack stack) {
        return Optional.ofNullable(stack.get(AdminItems.RESTRAINT_OWNER));
    }

    private boolean isOwner(ServerPlayer player, ItemStack stack) {
        return owner(stack).map(data -> data.ownerId().equals(player.getUUID())).orElse(false);
    }

    private boolean isModerator(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_MODERATOR);
    }

    private ServerPlayer player(UUID id) {
        // Returns null while no server is running, for a null id and for players who are offline.
        return server == null || id == null ? null : server.getPlayerList().getPlayer(id);
    }

    private UUID entityUuid(Level level, int entityId) {
        Entity entity = level.getEntity(entityId);
        return entity == null ? null : entity.getUUID();
    }

    private void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // The stack is copied so the inventory works on its own copy. If the add fails, a fresh
        // copy is dropped near the player.
        if (!player.getInventory().add(stack.copy())) player.drop(stack.copy(), false);
    }

    private void damageTool(ServerPlayer player, ItemStack stack) {
        // Costs one point of durability on the main-hand item, which may break it, but creative
        // players are exempt.
        if (!player.isCreative()) stack.hurtAndBreak(1, player, InteractionHand.MAIN_HAND);
    }

    private InteractionResult blockedUse(ServerPlayer player) {
        // FAIL cancels the interaction after telling the player that their hands are bound.
        recordVanillaStruggle(player, RestraintInputPayload.Action.STRUGGLE_USE);
        player.sendOverlayMessage(Component.translatable("message.tellenex.restraint.hands_bound")
                .withStyle(ChatFormatting.RED));
        return InteractionResult.FAIL;
    }

    private InteractionResult denied(ServerPlayer player) {
        player.sendOverlayMessage(Component.translatable("message.tellenex.restraint.denied")
                .withStyle(ChatFormatting.RED));
        return InteractionResult.FAIL;
    }

    private void cancelProcess(ServerPlayer player) {
        // Only sends the message. Callers remove the process themselves, and the null check covers
        // an actor who has gone offline.
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("message.tellenex.restraint.cancelled")
                    .withStyle(ChatFormatting.RED));
        }
    }

    private void play(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // Passing null as the player sends the sound to everyone nearby, the restrained player
        // included.
        player.level().playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * path fills the translation keys, e.g. APPLY_COLLAR uses
     * "message.tellenex.restraint.apply_collar.start".
     */
    private enum ProcessType {
        APPLY_COLLAR("apply_collar"), APPLY_CUFFS("apply_cuffs"),
        REMOVE_COLLAR_KEY("remove_collar"), UNLOCK_CUFFS_KEY("unlock_cuffs"),
        LOCKPICK_CUFFS("lockpick_cuffs"), SELF_LOCKPICK_CUFFS("self_lockpick_cuffs"),
        SELF_REMOVE_COLLAR("self_remove_collar");

        private final String path;

        ProcessType(String path) {
            this.path = path;
        }

        /**
         * The progress key is formatted with the percent as its argument, and the target key is
         * shown to the target at the start and on every tick.
         */
        String startKey() { return "message.tellenex.restraint." + path + ".start"; }
        String progressKey() { return "message.tellenex.restraint." + path + ".progress"; }
        String targetKey() { return "message.tellenex.restraint." + path + ".target"; }
    }

    /**
     * One timed action by actorId on targetId. Both ids are the same for self-escapes.
     */
    private static final class ActiveProcess {
        private final ProcessType type;
        private final UUID actorId;
        private final UUID targetId;
        private final ItemStack expectedStack;
        private final long startedAtTick;
        /**
         * Refreshed by HOLD_APPLICATION packets and compared against MAX_HOLD_SILENCE_TICKS.
         */
        private long lastHoldTick;
        private final int durationTicks;
        private final boolean requiresHold;
        private final boolean healthGate;
        /**
         * Counts consecutive ticks without line of sight and resets to zero whenever sight
         * returns.
         */
        private int blockedSightTicks;

        private ActiveProcess(
                ProcessType type, UUID actorId, UUID targetId, ItemStack expectedStack,
                long startedAtTick, long lastHoldTick, int durationTicks,
                boolean requiresHold, boolean healthGate
        ) {
            this.type = type;
            this.actorId = actorId;
            this.targetId = targetId;
            this.expectedStack = expectedStack;
            this.startedAtTick = startedAtTick;
            this.lastHoldTick = lastHoldTick;
            this.durationTicks = durationTicks;
            this.requiresHold = requiresHold;
            this.healthGate = healthGate;
        }
    }

    /**
     * In the shown code exactly one of holderId and anchor is set: attachLeash sets the holder,
     * and useBlock swaps the holder for an anchor.
     */
    private static final class LeashState {
        private UUID holderId;
        private BlockPos anchor;

        private LeashState(UUID holderId, BlockPos anchor) {
            this.holderId = holderId;
            this.anchor = anchor;
        }
    }

    /**
     * Start tick of the current one-second window and how many inputs have counted in it.
     */
    private static final class InputWindow {
        private long startedAtTick;
        private int inputs;

        private InputWindow(long startedAtTick) {
            this.startedAtTick = startedAtTick;
        }
    }

    /**
     * The tick when the next beat is due and how many beats have been hit so far.
     */
    private static final class RhythmAttempt {
        private long expectedTick;
        private int hits;

        private RhythmAttempt(long expectedTick) {
            this.expectedTick = expectedTick;
        }

        /**
         * Beats alternate between the two inputs: with zero or an even number of hits an attack is
         * expected, and after an odd number a use is expected, so the first beat is an attack and
         * the second a use.
         */
        private RestraintInputPayload.Action expectedAction() {
            return hits % 2 == 0
                    ? RestraintInputPayload.Action.STRUGGLE_ATTACK
                    : RestraintInputPayload.Action.STRUGGLE_USE;
        }
    }
}
