/*
 * Runs server-side anti-cheat checks and keeps one mutable state object per connected player in a
 * map keyed by UUID, fed by Fabric lifecycle, tick, connection, interaction and networking events.
 * On join, a random nonce challenge goes to the client, and the signed response is checked against
 * a recomputed fingerprint and a denied-mod list before the player counts as verified. While
 * enabled, each server tick decays authenticated players' scores once per second and samples their
 * movement for speed and hovering every five ticks. Attack, use and block callbacks enforce reach
 * and attack-rate limits, and finished block breaks feed an x-ray heuristic. Every finding goes
 * through record, which updates the player's model, rate-limits alerts to the log and to
 * moderators, and disconnects when the model decides to kick.
 */
package dev.tellenex.security;

import dev.tellenex.auth.AuthService;
import dev.tellenex.core.TellenexConfig;
import dev.tellenex.network.ClientIntegrityChallengePayload;
import dev.tellenex.network.ClientIntegrityDigests;
import dev.tellenex.network.ClientIntegrityResponsePayload;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class AntiCheatService {
    /**
     * Source of the per-join challenge nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Ten seconds at twenty ticks per second; within this window, routine violations do not alert
     * again unless the model asks for an alert or the violation is x-ray.
     */
    private static final long ALERT_COOLDOWN_TICKS = 200;
    private final TellenexConfig.Security config;
    private final AuthService auth;
    private final Logger logger;
    /**
     * Falls back to "unknown" when no mod container with id "tellenex" is loaded; the value is
     * sent to clients inside the challenge.
     */
    private final String serverVersion;
    /**
     * Entries are created on join (or lazily in tick) and removed on disconnect, and the whole map
     * is cleared when the server stops.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();
    /**
     * Counts every recorded violation across all players while enabled; reset does not clear it.
     */
    private long totalViolations;

    public AntiCheatService(TellenexConfig.Security config, AuthService auth, Logger logger) {
        this.config = config;
        this.auth = auth;
        this.logger = logger;
        this.serverVersion = FabricLoader.getInstance().getModContainer("tellenex")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Each call registers another full set of listeners, so this must run once per service.
     */
    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> players.clear());
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> joined(handler.player, server));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> players.remove(handler.player.getUUID()));

        AttackEntityCallback.EVENT.register(this::attackEntity);
        UseEntityCallback.EVENT.register(this::useEntity);
        AttackBlockCallback.EVENT.register(this::attackBlock);
        UseBlockCallback.EVENT.register(this::useBlock);
        PlayerBlockBreakEvents.BEFORE.register(this::beforeBlockBreak);
        PlayerBlockBreakEvents.AFTER.register(this::afterBlockBreak);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                AntiCheatCommands.register(dispatcher, this));

        // The response is handed to the server thread with execute, so receiveIntegrity touches
        // the player map on the same thread as tick and the connection callbacks.
        ServerPlayNetworking.registerGlobalReceiver(ClientIntegrityResponsePayload.TYPE,
                (payload, context) -> context.server().execute(() -> receiveIntegrity(context.player(), payload)));
    }

    /**
     * Always replaces any earlier state for the UUID with a fresh one. When security is disabled,
     * the player is marked verified at once, so the timeout never fires and snapshots count them
     * as verified.
     */
    private void joined(ServerPlayer player, MinecraftServer server) {
        PlayerState state = new PlayerState(player, server.getTickCount());
        players.put(player.getUUID(), state);
        if (!config.enabled()) {
            state.integrityVerified = true;
            return;
        }
        state.nonce = RANDOM.nextLong();
        // For example, a join at tick 1000 with a 200-tick timeout sets the deadline to tick 1200.
        state.handshakeDeadline = server.getTickCount() + config.handshakeTimeoutTicks();
        // When the client cannot receive the challenge channel, nothing is sent and the player
        // stays unverified; with requireClientIntegrity set, tick then disconnects them once the
        // deadline passes.
        if (ServerPlayNetworking.canSend(player, ClientIntegrityChallengePayload.TYPE)) {
            ServerPlayNetworking.send(player,
                    new ClientIntegrityChallengePayload(
                            ClientIntegrityChallengePayload.CURRENT_PROTOCOL_VERSION, state.nonce, this.serverVersion));
        } else if (!config.requireClientIntegrity()) {
            // Mixed-client servers can enforce the server side while
            // falling back to movement and server-authoritative checks.
            state.integrityVerified = false;
        }
    }

    /**
     * Ignores responses from unknown or already verified players, so repeated responses cannot
     * record violations again. The fingerprint is recomputed from the server's own nonce plus the
     * client-reported version and mod list, and it must match together with the echoed nonce.
     */
    private void receiveIntegrity(ServerPlayer player, ClientIntegrityResponsePayload payload) {
        PlayerState state = players.get(player.getUUID());
        if (state == null || state.integrityVerified) {
            return;
        }
        String expectedFingerprint = ClientIntegrityDigests.fingerprint(
                state.nonce, payload.clientVersion(), payload.loadedMods());
        if (payload.nonce() != state.nonce || !expectedFingerprint.equals(payload.fingerprint())) {
            record(player, state, AntiCheatModel.ViolationType.CLIENT_INTEGRITY, 100, "invalid client integrity response", false);
            disconnect(player, "message.tellenex.anticheat.integrity_failed");
            return;
        }
        // Version and mod list are stored before the denied check, so snapshots show them even
        // when the player is then disconnected.
        List<String> denied = deniedMods(payload.loadedMods());
        state.clientVersion = payload.clientVersion();
        state.loadedMods = List.copyOf(payload.loadedMods());
        // When denied mods are only recorded and not enforced, execution falls through and the
        // player is still marked verified.
        if (!denied.isEmpty()) {
            record(player, state, AntiCheatModel.ViolationType.DENIED_MOD, 100, "denied client mods: " + denied, false);
            if (config.enforceDeniedClientMods()) {
                disconnect(player, "message.tellenex.anticheat.denied_mods");
                return;
            }
        }
        state.integrityVerified = true;
        logger.info("Verified Tellenex client integrity for {} with {} reported mods", player.getPlainTextName(), state.loadedMods.size());
    }

    /**
     * Reduces each reported entry to an id with modId and matches it against each denied id,
     * either exactly or as that id followed by a hyphen. Denied "foo" matches "foo" and
     * "foo-addon" but not "foobar". The break adds each entry at most once, but duplicate entries
     * in the input produce duplicate results.
     */
    private List<String> deniedMods(List<String> mods) {
        List<String> result = new ArrayList<>();
        for (String mod : mods) {
            String id = ClientIntegrityDigests.modId(mod);
            for (String denied : config.deniedClientModIds()) {
                if (id.equals(denied) || id.startsWith(denied + "-")) {
                    result.add(id);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * State created here by computeIfAbsent has nonce and handshakeDeadline at zero. Under
     * requireClientIntegrity, such a player fails the deadline check in the same pass unless
     * already verified.
     */
    private void tick(MinecraftServer server) {
        if (!config.enabled()) {
            return;
        }
        long tick = server.getTickCount();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PlayerState state = players.computeIfAbsent(player.getUUID(), ignored -> new PlayerState(player, tick));
            // The handshake timeout is checked before authentication, so it applies to players who
            // have not logged in yet.
            if (config.requireClientIntegrity() && !state.integrityVerified && tick >= state.handshakeDeadline) {
                record(player, state, AntiCheatModel.ViolationType.CLIENT_INTEGRITY, 100, "client integrity handshake timed out", false);
                disconnect(player, "message.tellenex.anticheat.client_required");
                continue;
            }
            // Until authenticated, the movement baseline is refreshed every tick and score decay
            // is skipped, so time spent before login is never measured as movement.
            if (!auth.isAuthenticated(player.getUUID())) {
                state.resetMovement(player, tick);
                continue;
            }
            // Decay runs once per 20 ticks, which is once per second.
            if (tick % 20 == 0) {
                state.model.decay(config.scoreDecayPerSecond());
            }
            if (config.movementChecks() && tick - state.lastMovementTick >= 5) {
                checkMovement(player, state, tick);
            }
        }
    }

    /**
     * Compares the current horizontal position with the last sample. elapsed is at least one tick,
     * so the speed division never divides by zero.
     */
    private void checkMovement(ServerPlayer player, PlayerState state, long tick) {
        Vec3 current = player.position();
        ResourceKey<net.minecraft.world.level.Level> dimension = player.level().dimension();
        long elapsed = Math.max(1, tick - state.lastMovementTick);
        // A dimension change, or the first 60 ticks after joining, only rebaselines the sample
        // without checking it.
        if (state.dimension != dimension || tick - state.joinTick < 60) {
            state.resetMovement(player, tick);
            return;
        }
        double dx = current.x - state.lastPosition.x;
        double dz = current.z - state.lastPosition.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // A jump of more than 8 blocks between samples is treated as a teleport and only
        // rebaselines, with no violation.
        if (horizontalDistance > 8.0) {
            state.resetMovement(player, tick);
            return;
        }
        if (!movementExempt(player)) {
            // For example, 1.5 blocks covered over a 5-tick sample gives 1.5 * 20 / 5 = 6 blocks
            // per second.
            double blocksPerSecond = horizontalDistance * 20.0 / elapsed;
            if (blocksPerSecond > config.maximumHorizontalBlocksPerSecond()) {
                record(player, state, AntiCheatModel.ViolationType.SPEED, 3,
                        String.format(Locale.ROOT, "horizontal speed %.2f blocks/s", blocksPerSecond), true);
            }
            // Airborne with a vertical speed under 0.025 counts as hovering, and elapsed ticks
            // accumulate across samples. hoverTicks is not cleared after a violation, so continued
            // hovering reports again every 20 ticks.
            if (!player.onGround() && Math.abs(player.getDeltaMovement().y) < 0.025) {
                state.hoverTicks += (int) elapsed;
                if (state.hoverTicks >= config.maximumHoverTicks() && tick - state.lastFlightViolation >= 20) {
                    state.lastFlightViolation = tick;
                    record(player, state, AntiCheatModel.ViolationType.FLIGHT, 4, "sustained unsupported hovering", true);
                }
            } else {
                state.hoverTicks = 0;
            }
        } else {
            state.hoverTicks = 0;
        }
        // The baseline advances only when the sample was actually checked; every early return
        // above rebaselines through resetMovement instead.
        state.lastPosition = current;
        state.lastMovementTick = tick;
    }

    /**
     * Lists states where unsupported or fast horizontal movement is expected. Exempt players also
     * have their hover count cleared by checkMovement.
     */
    private static boolean movementExempt(ServerPlayer player) {
        return player.isCreative() || player.isSpectator() || player.isPassenger()
                || player.getAbilities().flying || player.isFallFlying() || player.isSwimming()
                || player.isInWater() || player.onClimbable() || player.isSleeping()
                || player.hasEffect(MobEffects.LEVITATION) || player.hasEffect(MobEffects.SLOW_FALLING);
    }

    /**
     * Keeps a sliding one-second window of attack ticks. With a limit of 10 and ten attacks within
     * the last 20 ticks, the eleventh is refused and not added to the window. Reach is measured
     * from the eye position to the nearest point of the target's bounding box. An attack that
     * passes the rate check is added before the reach check, so attacks refused for reach still
     * count toward the rate.
     */
    private InteractionResult attackEntity(Player player, Level level, InteractionHand hand, Entity entity,
                                          EntityHitResult hit) {
        if (level.isClientSide() || !(player instanceof ServerPlayer sender) || sender.isCreative()) {
            return InteractionResult.PASS;
        }
        PlayerState state = state(sender);
        if (state == null) {
            return InteractionResult.PASS;
        }
        long tick = sender.level().getServer().getTickCount();
        while (!state.attackTicks.isEmpty() && tick - state.attackTicks.peekFirst() >= 20) {
            state.attackTicks.removeFirst();
        }
        if (state.attackTicks.size() >= config.maximumAttacksPerSecond()) {
            record(sender, state, AntiCheatModel.ViolationType.ATTACK_RATE, 2, "attack rate exceeded", true);
            return InteractionResult.FAIL;
        }
        state.attackTicks.addLast(tick);
        if (Math.sqrt(entity.getBoundingBox().distanceToSqr(sender.getEyePosition())) > config.maximumAttackReach()) {
            record(sender, state, AntiCheatModel.ViolationType.ATTACK_REACH, 5, "entity attack beyond allowed reach", true);
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /**
     * Applies the same reach limit as attacks, with a lower weight and no rate window. It refuses
     * the interaction even when the player has no state entry.
     */
    private InteractionResult useEntity(Player player, Level level, InteractionHand hand, Entity entity,
                                        EntityHitResult hit) {
        if (level.isClientSide() || !(player instanceof ServerPlayer sender) || sender.isCreative()) {
            return InteractionResult.PASS;
        }
        if (Math.sqrt(entity.getBoundingBox().distanceToSqr(sender.getEyePosition())) > config.maximumAttackReach()) {
            PlayerState state = state(sender);
            if (state != null) {
                record(sender, state, AntiCheatModel.ViolationType.ATTACK_REACH, 4, "entity use beyond allowed reach", true);
            }
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    private InteractionResult attackBlock(Player player, Level level, InteractionHand hand, BlockPos pos, Direction direction) {
        return validateBlockReach(player, level, pos);
    }

    private InteractionResult useBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        return validateBlockReach(player, level, hit.getBlockPos());
    }

    /**
     * Shared by block attack, block use and block break. Distance runs from the eye to the block's
     * center, so the configured limit is compared against center distance. Returning FAIL refuses
     * the interaction.
     */
    private InteractionResult validateBlockReach(Player player, Level level, BlockPos pos) {
        if (level.isClientSide() || !(player instanceof ServerPlayer sender) || sender.isCreative()) {
            return InteractionResult.PASS;
        }
        double distance = sender.getEyePosition().distanceTo(Vec3.atCenterOf(pos));
        if (distance > config.maximumBlockReach()) {
            PlayerState state = state(sender);
            if (state != null) {
                record(sender, state, AntiCheatModel.ViolationType.BLOCK_REACH, 4, "block interaction beyond allowed reach", true);
            }
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /**
     * Returning false from the BEFORE event cancels the break; the side and creative checks inside
     * validateBlockReach still apply.
     */
    private boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity entity) {
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.isCreative()) {
            return true;
        }
        return validateBlockReach(serverPlayer, level, pos) == InteractionResult.PASS;
    }

    /**
     * Neighbor reveal runs for every server-side break, creative players included, before the
     * mining sample is recorded.
     */
    private void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity entity) {
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer sender)) {
            return;
        }
        AntiXrayObfuscator.revealNeighbors(serverLevel, pos);
        PlayerState playerState = state(sender);
        if (playerState != null) {
            recordMining(sender, playerState, pos, state, sender.level().getServer().getTickCount());
        }
    }

    /**
     * Uses a sliding window of xrayWindowSeconds * 20 ticks and first prunes breaks, veins and
     * remembered positions older than its start. A break counts as tunneled when any of its six
     * neighbors was broken inside the window, and that test runs before this break's own position
     * is stored. Example: with 4 veins, 40 breaks and 3 tunneled veins, the result is 10 blocks
     * per vein and 0.75 tunneled. The alert fires when both thresholds hold, at most once every
     * 1200 ticks.
     */
    private void recordMining(ServerPlayer player, PlayerState state, BlockPos pos, BlockState block, long tick) {
        MiningWindow mining = state.mining;
        long start = tick - config.xrayWindowSeconds() * 20L;
        while (!mining.breaks.isEmpty() && mining.breaks.peekFirst().tick < start) {
            mining.breaks.removeFirst();
        }
        while (!mining.veins.isEmpty() && mining.veins.peekFirst().tick < start) {
            mining.veins.removeFirst();
        }
        mining.recentMined.entrySet().removeIf(entry -> entry.getValue() < start);

        boolean tunneled = false;
        for (Direction direction : Direction.values()) {
            if (mining.recentMined.containsKey(pos.relative(direction).asLong())) {
                tunneled = true;
                break;
            }
        }
        mining.breaks.addLast(new BreakSample(tick));
        mining.recentMined.put(pos.asLong(), tick);

        // A rare ore starts a new vein only when no recent vein of the same ore lies nearby, so
        // mining one cluster counts once.
        if (AntiXrayObfuscator.isRareOre(block) && !sameKnownVein(mining, pos, block, tick)) {
            mining.veins.addLast(new VeinSample(pos.immutable(), AntiXrayObfuscator.oreId(block), tick, tunneled));
        }

        int rareVeins = mining.veins.size();
        if (rareVeins < config.xrayMinimumRareVeins()) {
            return;
        }
        long tunneledVeins = mining.veins.stream().filter(VeinSample::tunneled).count();
        double breaksPerVein = (double) mining.breaks.size() / rareVeins;
        double tunneledFraction = (double) tunneledVeins / rareVeins;
        if (breaksPerVein <= config.xrayMaximumBlocksPerRareVein()
                && tunneledFraction >= config.xrayMinimumTunneledFraction()
                && tick - mining.lastAlertTick >= 20 * 60) {
            mining.lastAlertTick = tick;
            record(player, state, AntiCheatModel.ViolationType.XRAY, 1,
                    String.format(Locale.ROOT, "xray pattern: %d rare veins, %.1f blocks/vein, %.0f%% tunneled",
                            rareVeins, breaksPerVein, tunneledFraction * 100.0), false);
        }
    }

    /**
     * Walks veins from newest to oldest and stops at the first one older than 1200 ticks, since
     * older entries are older still. A squared distance of at most 12 means within about 3.46
     * blocks.
     */
    private static boolean sameKnownVein(MiningWindow mining, BlockPos pos, BlockState state, long tick) {
        String id = AntiXrayObfuscator.oreId(state);
        var iterator = mining.veins.descendingIterator();
        while (iterator.hasNext()) {
            VeinSample vein = iterator.next();
            if (tick - vein.tick > 20 * 60L) {
                break;
            }
            if (vein.oreId.equals(id) && vein.position.distSqr(pos) <= 12.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for players without an entry, and callers skip recording in that case.
     */
    private PlayerState state(ServerPlayer player) {
        return players.get(player.getUUID());
    }

    /**
     * Does nothing while security is disabled. An alert is sent when the model asks for one, for
     * every x-ray finding, or once the cooldown since the last alert has passed. The kick follows
     * the alert, so moderators see the reason before the disconnect.
     */
    private void record(ServerPlayer player, PlayerState state, AntiCheatModel.ViolationType type,
                        double weight, String detail, boolean suspiciousImmediately) {
        if (!config.enabled()) {
            return;
        }
        totalViolations++;
        AntiCheatModel.Decision decision = state.model.add(type, weight, config.alertScore(), config.kickScore(), suspiciousImmediately);
        long tick = player.level().getServer().getTickCount();
        if (decision.alert() || type == AntiCheatModel.ViolationType.XRAY
                || tick - state.lastAlertTick >= ALERT_COOLDOWN_TICKS) {
            state.lastAlertTick = tick;
            alert(player, type, detail, decision.score());
        }
        if (decision.kick()) {
            disconnect(player, "message.tellenex.anticheat.behavior");
        }
    }

    /**
     * Logs at warn level and sends the red line to every online player with moderator permission,
     * which includes the flagged player if they hold it.
     */
    private void alert(ServerPlayer player, AntiCheatModel.ViolationType type, String detail, double score) {
        String text = "[Tellenex AntiCheat] " + player.getPlainTextName() + " "
                + type.name().toLowerCase(Locale.ROOT) + ": " + detail
                + " (score=" + String.format(Locale.ROOT, "%.1f", score) + ")";
        logger.warn(text);
        Component message = Component.literal(text).withStyle(ChatFormatting.RED);
        for (ServerPlayer receiver : player.level().getServer().getPlayerList().getPlayers()) {
            if (receiver.permissions().hasPermission(Permissions.COMMANDS_MODERATOR)) {
                receiver.sendSystemMessage(message);
            }
        }
    }

    /**
     * The key is sent as a translatable component, so the client renders the message text.
     */
    private static void disconnect(ServerPlayer player, String translationKey) {
        player.connection.disconnect(Component.translatable(translationKey));
    }

    /**
     * When security is disabled, every session counts as verified because joined marks it so.
     */
    public ServiceSnapshot snapshot() {
        long verified = players.values().stream().filter(state -> state.integrityVerified).count();
        return new ServiceSnapshot(config.enabled(), AntiXrayObfuscator.enabled(), players.size(), (int) verified, totalViolations);
    }

    /**
     * Unknown players get a placeholder snapshot instead of null.
     */
    public PlayerSnapshot snapshot(UUID playerId) {
        PlayerState state = players.get(playerId);
        if (state == null) {
            return new PlayerSnapshot(false, "-", 0, 0, Map.of());
        }
        return new PlayerSnapshot(state.integrityVerified, state.clientVersion,
                state.model.score(), state.model.xraySuspicion(), state.model.violations());
    }

    /**
     * Clears only the scoring model; integrity status, attack window, mining window and the
     * service-wide total stay as they are.
     */
    public void reset(UUID playerId) {
        PlayerState state = players.get(playerId);
        if (state != null) {
            state.model.reset();
        }
    }

    public record ServiceSnapshot(boolean enabled, boolean antiXray, int sessions, int verifiedSessions, long totalViolations) {}

    public record PlayerSnapshot(boolean integrityVerified, String clientVersion, double score,
                                 double xraySuspicion, Map<AntiCheatModel.ViolationType, Integer> violations) {}

    /**
     * Mutable per-player tracking, touched only on the server thread. nonce and handshakeDeadline
     * are set only when security was enabled at join.
     */
    private static final class PlayerState {
        final long joinTick;
        final AntiCheatModel model = new AntiCheatModel();
        final Deque<Long> attackTicks = new ArrayDeque<>();
        final MiningWindow mining = new MiningWindow();
        long nonce;
        long handshakeDeadline;
        boolean integrityVerified;
        String clientVersion = "-";
        List<String> loadedMods = List.of();
        Vec3 lastPosition;
        ResourceKey<net.minecraft.world.level.Level> dimension;
        long lastMovementTick;
        int hoverTicks;
        long lastFlightViolation;
        /**
         * Starting at half of Long.MIN_VALUE lets tick minus this value stay large and positive
         * without overflow, so the first alert always passes the cooldown.
         */
        long lastAlertTick = Long.MIN_VALUE / 2;

        PlayerState(ServerPlayer player, long tick) {
            this.joinTick = tick;
            resetMovement(player, tick);
        }

        /**
         * Rebaselines position, dimension and sample tick and clears accumulated hovering.
         */
        void resetMovement(ServerPlayer player, long tick) {
            lastPosition = player.position();
            dimension = player.level().dimension();
            lastMovementTick = tick;
            hoverTicks = 0;
        }
    }

    /**
     * breaks and veins are appended in tick order, so pruning from the head removes the oldest
     * first. recentMined maps a packed block position to the tick it was broken.
     */
    private static final class MiningWindow {
        final Deque<BreakSample> breaks = new ArrayDeque<>();
        final Deque<VeinSample> veins = new ArrayDeque<>();
        final Map<Long, Long> recentMined = new HashMap<>();
        /**
         * Same overflow-free starting value as PlayerState.lastAlertTick, so the first x-ray alert
         * is not held back.
         */
        long lastAlertTick = Long.MIN_VALUE / 2;
    }

    private record BreakSample(long tick) {}

    /**
     * tunneled records whether the first block found in the vein was reached from an adjacent
     * recently broken block.
     */
    private record VeinSample(BlockPos position, String oreId, long tick, boolean tunneled) {}
}
