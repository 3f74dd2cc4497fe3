/*
 * Drives meteor shower events on the server. Per-event tick calls build up a fractional impact
 * budget. Each whole unit of budget tries to pick a natural, level impact site in a ready
 * overworld chunk and drops a falling-block meteorite onto it from high above. When a flight
 * finishes, the code carves a crater, places a core block and throws shell blocks as debris that
 * later settle onto the ground. Crater carving, core placement and debris settlement all go
 * through setTrackedBlock, which records the original and changed states in persisted saved data,
 * so a ROLLBACK stop can restore them a batch at a time over later server ticks. registerCallbacks
 * must run first: attach sets server and savedData, and tick does nothing until then, while detach
 * on server stop forgets all runtime state.
 */
package dev.tellenex.cosmos;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.cosmos.persistence.MeteorBlockChange;
import dev.tellenex.cosmos.persistence.MeteorChangeSavedData;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;
import dev.tellenex.story.StoryArcService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class MeteorShowerService {
    /**
     * Used when an event has no recorded last tick, so the first tick call counts 20 elapsed
     * ticks.
     */
    private static final int DEFAULT_EVENT_TICK_INTERVAL = 20;
    /**
     * Caps both the launches tried in one tick call and the carried budget, which is held below 3
     * + 0.999.
     */
    private static final int MAX_IMPACTS_PER_EVENT_TICK = 3;
    /**
     * Warning streaks appear only when the game tick is a multiple of 60.
     */
    private static final int WARNING_STREAK_INTERVAL_TICKS = 60;
    /**
     * Both flight limits are passed to MeteorShowerModel.shouldFinishFlight together with the live
     * and launched block counts.
     */
    private static final int MINIMUM_VISIBLE_FLIGHT_TICKS = 40;
    private static final int METEOR_FLIGHT_TIMEOUT_TICKS = 120;
    /**
     * A launch sits at least at y = 220 and at least 88 blocks above the impact, but findLaunch
     * lowers it to fit under the world top.
     */
    private static final int METEOR_LAUNCH_MINIMUM_Y = 220;
    private static final int METEOR_LAUNCH_MINIMUM_HEIGHT = 88;
    /**
     * The preferred launch ring is 28 to 44 blocks from the impact with 16 tries; the fallback
     * ring is 8 to 27 blocks with 32 tries.
     */
    private static final int METEOR_LAUNCH_MINIMUM_HORIZONTAL_DISTANCE = 28;
    private static final int METEOR_LAUNCH_MAXIMUM_HORIZONTAL_DISTANCE = 44;
    private static final int METEOR_FALLBACK_MINIMUM_HORIZONTAL_DISTANCE = 8;
    private static final int METEOR_FALLBACK_MAXIMUM_HORIZONTAL_DISTANCE = 27;
    private static final int METEOR_LAUNCH_ATTEMPTS = 16;
    private static final int METEOR_FALLBACK_LAUNCH_ATTEMPTS = 32;
    /**
     * No more than 20 shell blocks are thrown as debris per impact, whatever the shape size.
     */
    private static final int MAX_FLYING_DEBRIS_BLOCKS = 20;
    /**
     * Debris still flying after 200 ticks is forced to settle, and its entry is dropped after 400
     * ticks even if no landing spot was found.
     */
    private static final int DEBRIS_FLIGHT_TIMEOUT_TICKS = 200;
    private static final int DEBRIS_SETTLEMENT_RETRY_TICKS = 200;
    private static final int DEBRIS_SETTLEMENT_RADIUS = 5;
    /**
     * Caps the saved entries examined per rolling-back event per tick; restores are separately
     * capped at 256 per tick.
     */
    private static final int ROLLBACK_INSPECTIONS_PER_TICK = 1024;

    private final TellenexConfig.Cosmos config;
    private final StoryArcService storyArcs;
    private final EventManager eventManager;
    private final RandomSource random = RandomSource.create();
    /**
     * Keyed by event instance id; holds the tick of the last tick() call or phase start, from
     * which elapsed ticks are derived.
     */
    private final Map<UUID, Long> lastEventTicks = new LinkedHashMap<>();
    /**
     * Fractional impacts still owed per event, carried between tick calls so low rates still
     * produce impacts over time.
     */
    private final Map<UUID, Double> impactBudgets = new LinkedHashMap<>();
    /**
     * Created on an event's first WARNING tick and kept until the event is stopped or the server
     * detaches.
     */
    private final Map<UUID, NightTransition> nightTransitions = new LinkedHashMap<>();
    /**
     * In-flight meteorites and debris; both lists are scanned back to front each server tick so
     * removal by index is correct.
     */
    private final List<PendingImpact> pendingImpacts = new ArrayList<>();
    private final List<PendingDebris> pendingDebris = new ArrayList<>();
    /**
     * Ids whose recorded changes are being restored; each has a cursor over a snapshot of its
     * saved entries.
     */
    private final Set<UUID> rollbackEvents = new LinkedHashSet<>();
    private final Map<UUID, RollbackCursor> rollbackCursors = new LinkedHashMap<>();
    /**
     * Set by attach and cleared by detach; a null server or savedData means the service is not
     * attached and most work is skipped.
     */
    private MinecraftServer server;
    private MeteorChangeSavedData savedData;

    public MeteorShowerService(
            final TellenexConfig.Cosmos config,
            final StoryArcService storyArcs,
            final EventManager eventManager
    ) {
        this.config = config;
        this.storyArcs = storyArcs;
        this.eventManager = eventManager;
    }

    /**
     * Call once at startup. Both end-of-tick handlers compare the ticking server with the attached
     * one, so they do nothing before attach or after detach.
     */
    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::attach);
        ServerTickEvents.END_SERVER_TICK.register(this::tickPendingEntities);
        ServerTickEvents.END_SERVER_TICK.register(this::processRollbacks);
        // Only the server that was attached triggers detach, so a stop notice for another server
        // instance leaves the state in place.
        ServerLifecycleEvents.SERVER_STOPPED.register(stoppedServer -> {
            if (server == stoppedServer) {
                detach();
            }
        });
    }

    /**
     * A terminal phase stops the event and keeps its terrain changes. Any other phase resets the
     * last tick to the phase start, so elapsed time is counted from there. It also zeroes the
     * budget when the new phase makes no impacts, so owed impacts do not carry into a later impact
     * phase.
     */
    public void phaseChanged(final EventSnapshot event) {
        if (event.phase().isTerminal()) {
            stop(event.instanceId(), StopMode.KEEP_CHANGES);
            return;
        }
        lastEventTicks.put(event.instanceId(), event.phaseStartedAtTick());
        if (!MeteorShowerModel.producesImpacts(event.phase())) {
            impactBudgets.put(event.instanceId(), 0.0);
        }
    }

    /**
     * Budget example: 0.6 carried plus 1.7 added by the model gives 2.3, so min(3, 2) = 2 launches
     * are tried. If both succeed, 0.3 is carried; if one fails, 1.3 is carried for the next call.
     * Zero intensity, or a phase with no impacts, clears the budget instead.
     */
    public void tick(final EventSnapshot event, final long gameTick) {
        if (server == null || event.phase().isTerminal()) {
            return;
        }
        final double arcStrength = MeteorArcModel.hazardStrength(storyArcs.state());
        // Effective intensity is the event intensity scaled by the story arc hazard strength, so
        // an arc strength of 0 silences impacts, streaks and the night shift.
        final double effectiveIntensity = event.intensity().value() * arcStrength;
        final long previousTick =
                lastEventTicks.getOrDefault(event.instanceId(), gameTick - DEFAULT_EVENT_TICK_INTERVAL);
        // A recorded tick later than the current one yields zero elapsed ticks instead of a
        // negative budget gain.
        final long elapsedTicks = Math.max(0L, gameTick - previousTick);
        // Recorded before any early return, so each tick's elapsed time is counted once even when
        // nothing launches.
        lastEventTicks.put(event.instanceId(), gameTick);
        if (effectiveIntensity <= 0.0) {
            impactBudgets.put(event.instanceId(), 0.0);
            return;
        }

        // Only acts during WARNING; it runs before the impact check so the sky darkens while the
        // warning plays.
        updateNight(event, gameTick);
        if (!MeteorShowerModel.producesImpacts(event.phase())) {
            impactBudgets.put(event.instanceId(), 0.0);
            // floorMod keeps the 60-tick test correct even for negative tick values.
            if (event.phase() == EventPhase.WARNING && Math.floorMod(gameTick, WARNING_STREAK_INTERVAL_TICKS) == 0L) {
                showWarningStreaks(
                        event,
                        MeteorShowerModel.visualIntensity(event, gameTick) * arcStrength
                );
            }
            return;
        }

        final double budget = impactBudgets.getOrDefault(event.instanceId(), 0.0)
                + MeteorShowerModel.impactsAddedToBudget(
                elapsedTicks,
                effectiveIntensity,
                config.impactsPerMinuteAtMaximumIntensity()
        );
        // Example: a budget of 5.4 floors to 5, and the cap lowers it to 3 launches this call.
        final int requestedImpacts = Math.min(MAX_IMPACTS_PER_EVENT_TICK, (int) Math.floor(budget));
        int launchedImpacts = 0;
        // Each try is independent; a failed try leaves its unit of budget for a later call.
        for (int index = 0; index < requestedImpacts; index++) {
            if (tryCreateImpact(event, gameTick, effectiveIntensity)) {
                launchedImpacts++;
            }
        }
        final double remainingBudget = budget - launchedImpacts;
        // Capping the carry stops repeated failed launches from building a backlog larger than one
        // call can spend.
        impactBudgets.put(event.instanceId(), Math.min(remainingBudget, MAX_IMPACTS_PER_EVENT_TICK + 0.999));
    }

    /**
     * Runtime maps and in-flight entities are cleared first, even when not attached. With ROLLBACK
     * and recorded entries, the changes are marked in saved data and restored over later ticks.
     * Any other case discards the records, so the world changes stay permanent.
     */
    public void stop(final UUID eventId, final StopMode mode) {
        clearRuntimeState(eventId);
        cancelPending(eventId);
        if (savedData == null) {
            return;
        }
        if (mode == StopMode.ROLLBACK && savedData.hasEntries(eventId)) {
            savedData.markRollback(eventId);
            beginRollback(eventId);
        } else {
            savedData.discard(eventId);
        }
    }

    private void clearRuntimeState(final UUID eventId) {
        lastEventTicks.remove(eventId);
        impactBudgets.remove(eventId);
        nightTransitions.remove(eventId);
    }

    /**
     * Loads or creates the saved change data and restarts rollbacks that were pending when the
     * server last stopped. It then discards records of events that are neither running meteor
     * showers nor marked for rollback, which leaves their changes in the world.
     */
    private void attach(final MinecraftServer startedServer) {
        server = startedServer;
        savedData = startedServer.getDataStorage().computeIfAbsent(MeteorChangeSavedData.TYPE);
        final Set<UUID> activeMeteorShowers = new LinkedHashSet<>();
        for (final EventSnapshot event : eventManager.snapshots()) {
            if (event.typeId().equals("meteor_shower")) {
                activeMeteorShowers.add(event.instanceId());
            }
        }
        for (final UUID eventId : savedData.rollbackEvents()) {
            beginRollback(eventId);
        }
        // Iterates a copy because discard changes the set of event ids being walked.
        for (final UUID eventId : List.copyOf(savedData.eventIds())) {
            if (!activeMeteorShowers.contains(eventId) && !savedData.rollbackEvents().contains(eventId)) {
                savedData.discard(eventId);
            }
        }
    }

    /**
     * Drops every reference and list entry; in-flight falling-block entities are not discarded
     * here, only forgotten.
     */
    private void detach() {
        server = null;
        savedData = null;
        lastEventTicks.clear();
        impactBudgets.clear();
        nightTransitions.clear();
        pendingImpacts.clear();
        pendingDebris.clear();
        rollbackEvents.clear();
        rollbackCursors.clear();
    }

    /**
     * Walks each list backwards so removing by index does not skip the next entry; entities that
     * cannot be found (null) are just dropped from the list.
     */
    private void cancelPending(final UUID eventId) {
        for (int index = pendingImpacts.size() - 1; index >= 0; index--) {
            final PendingImpact pending = pendingImpacts.get(index);
            if (pending.eventId().equals(eventId)) {
                for (final UUID entityId : pending.visualEntityIds()) {
                    final Entity entity = pending.level().getEntity(entityId);
                    if (entity != null) {
                        entity.discard();
                    }
                }
                pendingImpacts.remove(index);
            }
        }
        for (int index = pendingDebris.size() - 1; index >= 0; index--) {
            final PendingDebris pending = pendingDebris.get(index);
            if (pending.eventId().equals(eventId)) {
                final Entity entity = pending.level().getEntity(pending.entityId());
                if (entity != null) {
                    entity.discard();
                }
                pendingDebris.remove(index);
            }
        }
    }

    /**
     * On the first WARNING tick it stores the overworld clock and the model's target time, then
     * each tick asks the model for an interpolated time from the elapsed ticks and phase envelope.
     * It returns early when start and target are equal, since no change is needed.
     */
    private void updateNight(final EventSnapshot event, final long gameTick) {
        if (event.phase() != EventPhase.WARNING || server == null) {
            return;
        }
        final ServerLevel level = server.overworld();
        final NightTransition transition = nightTransitions.computeIfAbsent(event.instanceId(), ignored -> {
            final long startDayTime = level.getOverworldClockTime();
            return new NightTransition(
                    startDayTime,
                    MeteorShowerModel.nightTransitionTarget(startDayTime),
                    gameTick
            );
        });
        if (transition.targetDayTime() == transition.startDayTime()) {
            return;
        }
        final long desiredTime = MeteorShowerModel.interpolatedNightTime(
                transition.startDayTime(),
                transition.targetDayTime(),
                Math.max(0L, gameTick - transition.startedAtTick()),
                MeteorShowerModel.phaseEnvelope(event, gameTick)
        );
        // The clock is only ever moved forward; if the desired time is not past the current time
        // nothing is set.
        if (desiredTime <= level.getOverworldClockTime()) {
            return;
        }
        final Holder<WorldClock> overworldClock = server.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK)
                .getOrThrow(WorldClocks.OVERWORLD);
        level.clockManager().setTotalTicks(overworldClock, desiredTime);
    }

    /**
     * Each candidate player gets a streak with chance max(0.15, intensity): intensity 0.05 still
     * gives 15 percent, and 1.0 or more gives every player one. A streak starts up to 32 blocks
     * away horizontally and 24 to 39 blocks above the player. It runs 10 samples toward an offset
     * of (-12, -8, +9).
     */
    private void showWarningStreaks(final EventSnapshot event, final double visualIntensity) {
        if (visualIntensity <= 0.0) {
            return;
        }
        for (final ServerPlayer player : candidatePlayers(event)) {
            if (random.nextDouble() > Math.max(0.15, visualIntensity)) {
                continue;
            }
            final double startX = player.getX() + random.nextInt(-32, 33);
            final double startY = player.getY() + 24.0 + random.nextInt(16);
            final double startZ = player.getZ() + random.nextInt(-32, 33);
            spawnTrail(
                    player.level(),
                    startX,
                    startY,
                    startZ,
                    startX - 12.0,
                    startY - 8.0,
                    startZ + 9.0,
                    10
            );
        }
    }

    /**
     * Collects the chunks ready to send in the overworld, starts at a random one and walks forward
     * with wraparound. For example, with 5 chunks and a start of 3 it visits 3, 4, 0, 1, 2, 3 and
     * so on. Each try uses a random column in that chunk and must pass the area, loaded-chunk,
     * player-distance and natural-site checks. The first successful launch returns true, and the
     * try count comes from the model.
     */
    private boolean tryCreateImpact(
            final EventSnapshot event,
            final long gameTick,
            final double effectiveIntensity
    ) {
        if (server == null) {
            return false;
        }
        final ServerLevel level = server.overworld();
        final List<ChunkPos> loadedChunks = new ArrayList<>();
        level.getChunkSource().chunkMap.forEachReadyToSendChunk(
                readyChunk -> loadedChunks.add(readyChunk.getPos())
        );
        if (loadedChunks.isEmpty()) {
            return false;
        }
        final int placementAttempts = MeteorShowerModel.placementAttempts(
                config.impactCandidateAttempts(),
                loadedChunks.size()
        );
        final int firstChunkIndex = random.nextInt(loadedChunks.size());
        for (int attempt = 0; attempt < placementAttempts; attempt++) {
            final ChunkPos chunk = loadedChunks.get(
                    Math.floorMod(firstChunkIndex + attempt, loadedChunks.size())
            );
            final int x = chunk.getMinBlockX() + random.nextInt(16);
            final int z = chunk.getMinBlockZ() + random.nextInt(16);
            final BlockPos chunkProbe = new BlockPos(x, 0, z);
            if (!contains(event.area(), level, x, z) || !level.hasChunkAt(chunkProbe)) {
                continue;
            }
            // Height minus one gives the topmost motion-blocking block in the column, ignoring
            // leaves, which becomes the impact block.
            final int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            final BlockPos impact = new BlockPos(x, groundY, z);
            // The site check uses the largest configured crater radius, so the worst-case crater
            // fits whatever radius intensity later picks.
            if (!playersAreSafe(level, impact)
                    || !isSafeNaturalSite(level, impact, config.maximumCraterRadius())) {
                continue;
            }
            if (launchMeteorite(event.instanceId(), level, impact, effectiveIntensity, gameTick)) {
                return true;
            }
        }
        return false;
    }

    private List<ServerPlayer> candidatePlayers(final EventSnapshot event) {
        if (server == null) {
            return List.of();
        }
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> player.isAlive() && !player.isSpectator())
                .filter(player -> player.level().dimension().equals(Level.OVERWORLD))
                .filter(player -> contains(
                        event.area(),
                        player.level(),
                        player.blockPosition().getX(),
                        player.blockPosition().getZ()
                ))
                .toList();
    }

    /**
     * Only horizontal distance counts, measured from the impact block centre. The squares are
     * compared to avoid a square root, and the double cast keeps the product from overflowing int.
     * For example, a 24-block minimum becomes 576.
     */
    private boolean playersAreSafe(final ServerLevel level, final BlockPos impact) {
        final double minimumDistanceSquared =
                (double) config.minimumImpactDistanceBlocks() * config.minimumImpactDistanceBlocks();
        for (final ServerPlayer player : level.players()) {
            final double dx = player.getX() - (impact.getX() + 0.5);
            final double dz = player.getZ() - (impact.getZ() + 0.5);
            if (dx * dx + dz * dz < minimumDistanceSquared) {
                return false;
            }
        }
        return true;
    }

    /**
     * The WORLD_SURFACE check rejects columns where something such as a canopy sits more than 2
     * blocks above the ground block. Every column in the disc must be loaded, within 2 blocks of
     * the centre height, natural and without a block entity. For radius 2 the disc test dx² + dz²
     * ≤ 4 keeps 13 columns.
     */
    private static boolean isSafeNaturalSite(
            final ServerLevel level,
            final BlockPos center,
            final int radius
    ) {
        final int worldSurfaceY =
                level.getHeight(Heightmap.Types.WORLD_SURFACE, center.getX(), center.getZ()) - 1;
        if (worldSurfaceY - center.getY() > 2) {
            return false;
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                final int surfaceX = center.getX() + dx;
                final int surfaceZ = center.getZ() + dz;
                if (!level.hasChunkAt(new BlockPos(surfaceX, 0, surfaceZ))) {
                    return false;
                }
                final int surfaceY = level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        surfaceX,
                        surfaceZ
                ) - 1;
                if (Math.abs(surfaceY - center.getY()) > 2) {
                    return false;
                }
                final BlockPos surface = new BlockPos(surfaceX, surfaceY, surfaceZ);
                final BlockState state = level.getBlockState(surface);
                if (state.hasBlockEntity() || !isNaturalImpactBlock(state)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Picks a random shape and returns false only when no launch point fits. Each block is placed
     * at the launch point, then FallingBlockEntity.fall turns it into a moving entity. That entity
     * gets the launch's horizontal velocity and a slight downward speed, and drops are disabled.
     * The entity UUIDs are kept so later ticks can follow, draw and remove them.
     */
    private boolean launchMeteorite(
            final UUID eventId,
            final ServerLevel level,
            final BlockPos impact,
            final double intensity,
            final long gameTick
    ) {
        final MeteoriteShapeModel.Shape shape =
                MeteoriteShapeModel.shape(random.nextInt(MeteoriteShapeModel.shapeCount()));
        final Optional<MeteorLaunch> selectedLaunch = findLaunch(level, impact, shape);
        if (selectedLaunch.isEmpty()) {
            return false;
        }
        final MeteorLaunch launch = selectedLaunch.orElseThrow();
        final List<MeteorBlock> blocks = createMeteorBlocks(shape);
        final List<UUID> visualEntityIds = new ArrayList<>(blocks.size());

        for (final MeteorBlock block : blocks) {
            final BlockPos launchPosition = new BlockPos(
                    launch.x() + block.offset().x(),
                    launch.y() + block.offset().y(),
                    launch.z() + block.offset().z()
            );
            level.setBlockAndUpdate(launchPosition, block.state());
            final FallingBlockEntity fallingBlock =
                    FallingBlockEntity.fall(level, launchPosition, block.state());
            fallingBlock.disableDrop();
            fallingBlock.setDeltaMovement(launch.velocityX(), -0.03, launch.velocityZ());
            visualEntityIds.add(fallingBlock.getUUID());
        }

        sendMeteorParticles(
                level,
                ParticleTypes.FLAME,
                launch.x() + 0.5,
                launch.y() + shape.height() * 0.5,
                launch.z() + 0.5,
                42,
                1.6,
                1.6,
                1.6,
                0.035
        );
        pendingImpacts.add(new PendingImpact(
                eventId,
                level,
                impact.immutable(),
                intensity,
                blocks,
                visualEntityIds,
                gameTick
        ));
        return true;
    }

    /**
     * Example: impact y 70, level max Y 319 and shape height 4 give min(313, max(220, 158)) = 220.
     * The launch is rejected when capping it under the world top leaves it below 220 or no more
     * than 48 blocks above the impact. The wide ring is tried before the closer fallback ring.
     */
    private Optional<MeteorLaunch> findLaunch(
            final ServerLevel level,
            final BlockPos impact,
            final MeteoriteShapeModel.Shape shape
    ) {
        final int launchY = Math.min(
                level.getMaxY() - shape.height() - 2,
                Math.max(METEOR_LAUNCH_MINIMUM_Y, impact.getY() + METEOR_LAUNCH_MINIMUM_HEIGHT)
        );
        if (launchY < METEOR_LAUNCH_MINIMUM_Y || launchY <= impact.getY() + 48) {
            return Optional.empty();
        }
        final Optional<MeteorLaunch> preferredLaunch = findLaunchAtDistance(
                level,
                impact,
                shape,
                launchY,
                METEOR_LAUNCH_MINIMUM_HORIZONTAL_DISTANCE,
                METEOR_LAUNCH_MAXIMUM_HORIZONTAL_DISTANCE,
                METEOR_LAUNCH_ATTEMPTS
        );
        if (preferredLaunch.isPresent()) {
            return preferredLaunch;
        }
        return findLaunchAtDistance(
                level,
                impact,
                shape,
                launchY,
                METEOR_FALLBACK_MINIMUM_HORIZONTAL_DISTANCE,
                METEOR_FALLBACK_MAXIMUM_HORIZONTAL_DISTANCE,
                METEOR_FALLBACK_LAUNCH_ATTEMPTS
        );
    }

    /**
     * Picks a random angle and distance in the ring, and needs an empty, loaded launch volume and
     * loaded chunks along the ground path. Flight time is estimated as sqrt(height drop × 50)
     * clamped to 60..105 ticks. Example: a drop of 150 gives about 86.6 ticks, so a 30-block
     * offset gives a speed of 30 / 86.6 × 2 ≈ 0.69 blocks per tick.
     */
    private Optional<MeteorLaunch> findLaunchAtDistance(
            final ServerLevel level,
            final BlockPos impact,
            final MeteoriteShapeModel.Shape shape,
            final int launchY,
            final int minimumDistance,
            final int maximumDistance,
            final int attempts
    ) {
        for (int attempt = 0; attempt < attempts; attempt++) {
            final double angle = random.nextDouble() * Math.PI * 2.0;
            final int distance = random.nextInt(minimumDistance, maximumDistance + 1);
            final int launchX = impact.getX() + (int) Math.round(Math.cos(angle) * distance);
            final int launchZ = impact.getZ() + (int) Math.round(Math.sin(angle) * distance);
            if (!isLaunchVolumeReady(level, launchX, launchY, launchZ, shape)
                    || !isHorizontalFlightPathReady(level, launchX, launchZ, impact)) {
                continue;
            }
            final double estimatedFlightTicks =
                    Math.clamp(Math.sqrt((launchY - impact.getY()) * 50.0), 60.0, 105.0);
            final double velocityX = (impact.getX() - launchX) / estimatedFlightTicks * 2.0;
            final double velocityZ = (impact.getZ() - launchZ) / estimatedFlightTicks * 2.0;
            return Optional.of(new MeteorLaunch(launchX, launchY, launchZ, velocityX, velocityZ));
        }
        return Optional.empty();
    }

    private static boolean isLaunchVolumeReady(
            final ServerLevel level,
            final int launchX,
            final int launchY,
            final int launchZ,
            final MeteoriteShapeModel.Shape shape
    ) {
        for (final MeteoriteShapeModel.BlockOffset offset : shape.blocks()) {
            final BlockPos position = new BlockPos(
                    launchX + offset.x(),
                    launchY + offset.y(),
                    launchZ + offset.z()
            );
            if (!level.hasChunkAt(position) || !level.isEmptyBlock(position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks chunk loading only, not obstacles, about every 8 blocks including both ends. Example:
     * a 36-block path gives ceil(4.5) = 5 intervals, so 6 points are checked.
     */
    private static boolean isHorizontalFlightPathReady(
            final ServerLevel level,
            final int launchX,
            final int launchZ,
            final BlockPos impact
    ) {
        final double dx = impact.getX() - launchX;
        final double dz = impact.getZ() - launchZ;
        final int samples = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 8.0));
        for (int sample = 0; sample <= samples; sample++) {
            final double progress = sample / (double) samples;
            final int x = (int) Math.round(launchX + dx * progress);
            final int z = (int) Math.round(launchZ + dz * progress);
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shuffles the non-core offsets, then marks the first N as meteorite blocks, where N is the
     * model's count capped at the shell size. The essence roll is made once per meteorite, and the
     * result keeps the shape's own offset order.
     */
    private List<MeteorBlock> createMeteorBlocks(final MeteoriteShapeModel.Shape shape) {
        final List<MeteoriteShapeModel.BlockOffset> shellOffsets = new ArrayList<>(
                shape.blocks().stream()
                .filter(offset -> !offset.core())
                .toList()
        );
        // Fisher–Yates shuffle: each position from last down to 1 swaps with a random position in
        // 0..index.
        for (int index = shellOffsets.size() - 1; index > 0; index--) {
            final int replacement = random.nextInt(index + 1);
            final MeteoriteShapeModel.BlockOffset temporary = shellOffsets.get(index);
            shellOffsets.set(index, shellOffsets.get(replacement));
            shellOffsets.set(replacement, temporary);
        }

        final int meteoriteBlockCount = Math.min(
                MeteoriteCompositionModel.meteoriteBlockCount(shape.blocks().size()),
                shellOffsets.size()
        );
        final Set<MeteoriteShapeModel.BlockOffset> meteoriteOffsets =
                Set.copyOf(shellOffsets.subList(0, meteoriteBlockCount));
        final boolean containsEssence = MeteoriteCompositionModel.containsEssence(random.nextDouble());

        return shape.blocks().stream()
                .map(offset -> new MeteorBlock(
                        offset,
                        meteorBlockState(offset, meteoriteOffsets, containsEssence)
                ))
                .toList();
    }

    /**
     * The core holds essence or crying obsidian by the single roll, marked shell offsets hold
     * meteorite blocks, and each other shell block rolls its own material on every call.
     */
    private BlockState meteorBlockState(
            final MeteoriteShapeModel.BlockOffset offset,
            final Set<MeteoriteShapeModel.BlockOffset> meteoriteOffsets,
            final boolean containsEssence
    ) {
        if (offset.core()) {
            return containsEssence
                    ? CosmosBlocks.METEORITE_ESSENCE.defaultBlockState()
                    : Blocks.CRYING_OBSIDIAN.defaultBlockState();
        }
        if (meteoriteOffsets.contains(offset)) {
            return CosmosBlocks.METEORITE_BLOCK.defaultBlockState();
        }
        return switch (MeteoriteCompositionModel.shellMaterial(random.nextDouble())) {
            case MAGMA -> Blocks.MAGMA_BLOCK.defaultBlockState();
            case CRYING_OBSIDIAN -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
            case COBBLESTONE -> Blocks.COBBLESTONE.defaultBlockState();
        };
    }

    private void tickPendingEntities(final MinecraftServer tickingServer) {
        if (server != tickingServer) {
            return;
        }
        tickPendingImpacts();
        tickPendingDebris();
    }

    /**
     * Resolves the launched entity ids to live entities and draws the trail at their average
     * position. It measures elapsed time with the level's own game time and lets the model decide
     * whether the flight is over. A finished entry is removed before finishImpact runs.
     */
    private void tickPendingImpacts() {
        for (int index = pendingImpacts.size() - 1; index >= 0; index--) {
            final PendingImpact pending = pendingImpacts.get(index);
            final long gameTick = pending.level().getGameTime();
            final List<Entity> visibleBlocks = pending.visualEntityIds().stream()
                    .map(pending.level()::getEntity)
                    .filter(Objects::nonNull)
                    .toList();
            if (!visibleBlocks.isEmpty()) {
                showMovingMeteorTrail(pending.level(), visibleBlocks);
            }
            final long elapsedTicks = gameTick - pending.launchedAtTick();
            final boolean finishesFlight = MeteorShowerModel.shouldFinishFlight(
                    elapsedTicks,
                    visibleBlocks.size(),
                    pending.visualEntityIds().size(),
                    MINIMUM_VISIBLE_FLIGHT_TICKS,
                    METEOR_FLIGHT_TIMEOUT_TICKS
            );
            if (finishesFlight) {
                pendingImpacts.remove(index);
                finishImpact(pending);
            }
        }
    }

    /**
     * While the entity is still a falling block, its position is recorded and the entry waits
     * until the entity is removed, lands or reaches 200 ticks. After that, or when the entity is
     * gone, the code tries to settle a block near the last recorded position.
     */
    private void tickPendingDebris() {
        for (int index = pendingDebris.size() - 1; index >= 0; index--) {
            PendingDebris pending = pendingDebris.get(index);
            final long elapsedTicks = pending.level().getGameTime() - pending.launchedAtTick();
            final Entity entity = pending.level().getEntity(pending.entityId());
            boolean readyToSettle;
            if (entity instanceof FallingBlockEntity fallingBlock) {
                // Records are immutable, so the updated copy replaces the list entry to keep the
                // latest position.
                pending = pending.withLastPosition(fallingBlock.blockPosition());
                pendingDebris.set(index, pending);
                readyToSettle = fallingBlock.isRemoved() || fallingBlock.onGround();
                if (!readyToSettle && elapsedTicks < DEBRIS_FLIGHT_TIMEOUT_TICKS) {
                    continue;
                }
                if (!fallingBlock.isRemoved()) {
                    fallingBlock.discard();
                }
            } else if (entity != null) {
                entity.discard();
            }

            // A failed settlement is retried on later ticks until it succeeds or 400 ticks have
            // passed since launch.
            if (settleDebris(pending) || elapsedTicks >= DEBRIS_FLIGHT_TIMEOUT_TICKS * 2L) {
                pendingDebris.remove(index);
            }
        }
    }

    /**
     * Landing offsets come from the model with a seed made from the entity UUID, so the seed stays
     * the same across retries. In each loaded column it scans from the heightmap top down 4 more
     * blocks. It uses the first replaceable spot above a sturdy top face that has no block entity.
     * The first such spot decides the result: if tracking refuses it, false is returned without
     * trying further columns.
     */
    private boolean settleDebris(final PendingDebris pending) {
        final ServerLevel level = pending.level();
        final BlockPos center = pending.lastPosition();
        for (final MeteorDebrisModel.LandingOffset offset : MeteorDebrisModel.landingOffsets(
                DEBRIS_SETTLEMENT_RADIUS,
                pending.entityId().getMostSignificantBits()
                        ^ pending.entityId().getLeastSignificantBits()
        )) {
            final int x = center.getX() + offset.x();
            final int z = center.getZ() + offset.z();
            final BlockPos chunkProbe = new BlockPos(x, center.getY(), z);
            if (!level.hasChunkAt(chunkProbe)) {
                continue;
            }
            final int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            for (int y = surfaceY; y >= surfaceY - 4; y--) {
                final BlockPos position = new BlockPos(x, y, z);
                final BlockState replacedState = level.getBlockState(position);
                final BlockPos supportPosition = position.below();
                final BlockState supportState = level.getBlockState(supportPosition);
                if (replacedState.canBeReplaced()
                        && !supportState.hasBlockEntity()
                        && supportState.isFaceSturdy(level, supportPosition, Direction.UP)) {
                    return setTrackedBlock(pending.eventId(), level, position, pending.state());
                }
            }
        }
        return false;
    }

    /**
     * Removes any remaining flight entities, then stops if the impact chunk is unloaded, so that
     * case makes no effects, crater, core or debris. The sound plays at volume 4 with a pitch
     * between 0.52 and 0.62.
     */
    private void finishImpact(final PendingImpact pending) {
        final ServerLevel level = pending.level();
        final BlockPos impact = pending.impact();
        for (final UUID entityId : pending.visualEntityIds()) {
            final Entity entity = level.getEntity(entityId);
            if (entity != null) {
                entity.discard();
            }
        }
        if (!level.hasChunkAt(impact)) {
            return;
        }

        sendMeteorParticles(
                level,
                ParticleTypes.EXPLOSION_EMITTER,
                impact.getX() + 0.5,
                impact.getY() + 1.0,
                impact.getZ() + 0.5,
                1,
                0.0,
                0.0,
                0.0,
                0.0
        );

        sendMeteorParticles(
                level,
                ParticleTypes.EXPLOSION,
                impact.getX() + 0.5,
                impact.getY() + 1.0,
                impact.getZ() + 0.5,
                14,
                2.0,
                1.1,
                2.0,
                0.08
        );
        sendMeteorParticles(
                level,
                ParticleTypes.LARGE_SMOKE,
                impact.getX() + 0.5,
                impact.getY() + 1.0,
                impact.getZ() + 0.5,
                36,
                2.2,
                1.3,
                2.2,
                0.055
        );
        sendMeteorParticles(
                level,
                ParticleTypes.LAVA,
                impact.getX() + 0.5,
                impact.getY() + 1.0,
                impact.getZ() + 0.5,
                42,
                1.7,
                1.0,
                1.7,
                0.28
        );
        sendMeteorParticles(
                level,
                ParticleTypes.FLAME,
                impact.getX() + 0.5,
                impact.getY() + 1.0,
                impact.getZ() + 0.5,
                48,
                2.0,
                1.2,
                2.0,
                0.12
        );
        level.playSound(
                null,
                impact,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.WEATHER,
                4.0F,
                0.52F + random.nextFloat() * 0.1F
        );

        final int radius = MeteorShowerModel.craterRadius(
                pending.intensity(),
                config.minimumCraterRadius(),
                config.maximumCraterRadius()
        );
        if (config.terrainDamage()) {
            carveNaturalCrater(pending.eventId(), level, impact, radius);
        }

        // With terrain damage the core sits radius − 1 below the impact (radius 3 puts it 2
        // below); without it, the core rests one block above the impact surface.
        final BlockPos meteorBase = config.terrainDamage()
                ? impact.below(Math.max(0, radius - 1))
                : impact.above();
        placeMeteoriteCore(pending.eventId(), level, meteorBase, pending.blocks());
        launchImpactDebris(pending.eventId(), level, impact, pending.blocks());
    }

    /**
     * Requires the shape to contain a core offset; without one, orElseThrow throws
     * NoSuchElementException.
     */
    private void placeMeteoriteCore(
            final UUID eventId,
            final ServerLevel level,
            final BlockPos base,
            final List<MeteorBlock> blocks
    ) {
        final MeteorBlock core = blocks.stream()
                .filter(block -> block.offset().core())
                .findFirst()
                .orElseThrow();
        setTrackedBlock(eventId, level, base, core.state());
    }

    /**
     * Up to 20 shell blocks in shape order spawn on a 3×3 grid that starts 2 above the impact and
     * moves up one layer per 9 blocks. Index 0 is at (-1, 2, -1), index 4 at (0, 2, 0) and index
     * 19 at (0, 4, -1); occupied or unloaded spots are skipped. Each piece flies in a random
     * direction at 0.13–0.29 horizontally and 0.36–0.61 upward. It is tracked in saved data only
     * when it settles.
     */
    private void launchImpactDebris(
            final UUID eventId,
            final ServerLevel level,
            final BlockPos impact,
            final List<MeteorBlock> blocks
    ) {
        final List<MeteorBlock> shell = blocks.stream()
                .filter(block -> !block.offset().core())
                .limit(MAX_FLYING_DEBRIS_BLOCKS)
                .toList();
        for (int index = 0; index < shell.size(); index++) {
            final MeteorBlock debris = shell.get(index);
            final int localX = (index % 3) - 1;
            final int localZ = ((index / 3) % 3) - 1;
            final int localY = 2 + (index / 9);
            final BlockPos launchPosition = impact.offset(localX, localY, localZ);
            if (!level.hasChunkAt(launchPosition) || !level.isEmptyBlock(launchPosition)) {
                continue;
            }

            level.setBlockAndUpdate(launchPosition, debris.state());
            final FallingBlockEntity flyingDebris =
                    FallingBlockEntity.fall(level, launchPosition, debris.state());
            flyingDebris.disableDrop();
            final double angle = random.nextDouble() * Math.PI * 2.0;
            final double horizontalSpeed = 0.13 + random.nextDouble() * 0.16;
            flyingDebris.setDeltaMovement(
                    Math.cos(angle) * horizontalSpeed,
                    0.36 + random.nextDouble() * 0.25,
                    Math.sin(angle) * horizontalSpeed
            );
            pendingDebris.add(new PendingDebris(
                    eventId,
                    level,
                    flyingDebris.getUUID(),
                    debris.state(),
                    launchPosition.immutable(),
                    level.getGameTime()
            ));
        }
    }

    /**
     * Callers pass a non-empty list, so the orElse defaults are never reached there.
     */
    private static void showMovingMeteorTrail(
            final ServerLevel level,
            final List<Entity> visibleBlocks
    ) {
        final double centerX = visibleBlocks.stream().mapToDouble(Entity::getX).average().orElse(0.0);
        final double centerY = visibleBlocks.stream().mapToDouble(Entity::getY).average().orElse(0.0);
        final double centerZ = visibleBlocks.stream().mapToDouble(Entity::getZ).average().orElse(0.0);
        sendMeteorParticles(level, ParticleTypes.FLAME, centerX, centerY + 0.5, centerZ, 28, 1.55, 1.35, 1.55, 0.035);
        sendMeteorParticles(level, ParticleTypes.LARGE_SMOKE, centerX, centerY + 1.0, centerZ, 12, 1.25, 1.15, 1.25, 0.025);
        sendMeteorParticles(level, ParticleTypes.LAVA, centerX, centerY, centerZ, 4, 1.0, 0.8, 1.0, 0.08);
    }

    /**
     * Samples run evenly from start to end inclusive; Math.max(1, …) avoids dividing by zero when
     * only one sample is asked for. Every sample gets a flame and even-numbered samples also get
     * an end rod.
     */
    private static void spawnTrail(
            final ServerLevel level,
            final double startX,
            final double startY,
            final double startZ,
            final double endX,
            final double endY,
            final double endZ,
            final int samples
    ) {
        for (int step = 0; step < samples; step++) {
            final double progress = step / (double) Math.max(1, samples - 1);
            final double x = startX + (endX - startX) * progress;
            final double y = startY + (endY - startY) * progress;
            final double z = startZ + (endZ - startZ) * progress;
            sendMeteorParticles(level, ParticleTypes.FLAME, x, y, z, 1, 0.05, 0.05, 0.05, 0.0);
            if (step % 2 == 0) {
                sendMeteorParticles(level, ParticleTypes.END_ROD, x, y, z, 1, 0.03, 0.03, 0.03, 0.0);
            }
        }
    }

    /**
     * Fixes both boolean options of ServerLevel.sendParticles to true for every meteor effect, so
     * callers pass only position, count, per-axis spread and speed.
     */
    private static void sendMeteorParticles(
            final ServerLevel level,
            final ParticleOptions particle,
            final double x,
            final double y,
            final double z,
            final int count,
            final double spreadX,
            final double spreadY,
            final double spreadZ,
            final double speed
    ) {
        level.sendParticles(
                particle,
                true,
                true,
                x,
                y,
                z,
                count,
                spreadX,
                spreadY,
                spreadZ,
                speed
        );
    }

    /**
     * Scans layers from one above the impact down to −radius over the model's horizontal extent. A
     * seed drawn once per crater keeps the model's shape the same for every block of that crater.
     * Only non-air natural blocks without block entities are turned into air. Only tracked changes
     * count, and the scan stops as soon as the configured per-impact limit is reached.
     */
    private void carveNaturalCrater(
            final UUID eventId,
            final ServerLevel level,
            final BlockPos impact,
            final int radius
    ) {
        int changedBlocks = 0;
        final long craterSeed = random.nextLong();
        final int horizontalExtent = MeteorCraterModel.horizontalExtent(radius);
        for (int dy = 1; dy >= -radius; dy--) {
            if (changedBlocks >= config.maximumChangedBlocksPerImpact()) {
                return;
            }
            for (int dx = -horizontalExtent; dx <= horizontalExtent; dx++) {
                if (changedBlocks >= config.maximumChangedBlocksPerImpact()) {
                    return;
                }
                for (int dz = -horizontalExtent; dz <= horizontalExtent; dz++) {
                    if (changedBlocks >= config.maximumChangedBlocksPerImpact()) {
                        return;
                    }
                    if (!MeteorCraterModel.shouldCarve(dx, dy, dz, radius, craterSeed)) {
                        continue;
                    }
                    final BlockPos position = impact.offset(dx, dy, dz);
                    final BlockState state = level.getBlockState(position);
                    if (state.isAir()
                            || state.hasBlockEntity()
                            || !isNaturalImpactBlock(state)) {
                        continue;
                    }
                    if (setTrackedBlock(eventId, level, position, Blocks.AIR.defaultBlockState())) {
                        changedBlocks++;
                    }
                }
            }
        }
    }

    /**
     * Every recorded change goes through here. It returns false when not attached, when the chunk
     * is unloaded, when the state is already the target, when canTrack refuses, or when the block
     * set fails. The original state is read before the change, and the record is written only
     * after the change succeeds.
     */
    private boolean setTrackedBlock(
            final UUID eventId,
            final ServerLevel level,
            final BlockPos position,
            final BlockState changedState
    ) {
        if (savedData == null || !level.hasChunkAt(position)) {
            return false;
        }
        final BlockState originalState = level.getBlockState(position);
        if (originalState.equals(changedState)) {
            return false;
        }
        final String dimensionId = dimensionId(level);
        if (!savedData.canTrack(eventId, dimensionId, position)) {
            return false;
        }
        if (!level.setBlockAndUpdate(position, changedState)) {
            return false;
        }
        savedData.track(eventId, dimensionId, position, originalState, changedState);
        return true;
    }

    /**
     * Only events with recorded entries start rolling back; putIfAbsent keeps an existing cursor
     * so progress is not reset.
     */
    private void beginRollback(final UUID eventId) {
        if (savedData == null || !savedData.hasEntries(eventId)) {
            return;
        }
        rollbackEvents.add(eventId);
        rollbackCursors.putIfAbsent(eventId, new RollbackCursor());
    }

    private void processRollbacks(final MinecraftServer tickingServer) {
        if (server != tickingServer || savedData == null || rollbackEvents.isEmpty()) {
            return;
        }
        // Iterates a copy because finishing a rollback removes its id from the set.
        for (final UUID eventId : List.copyOf(rollbackEvents)) {
            processRollback(eventId);
        }
    }

    /**
     * Works from a snapshot that is refreshed when it is empty or used up. Each tick restores up
     * to 256 entries and inspects up to 1024. For example, 3000 restorable entries take 12 ticks.
     * Entries in unloaded chunks or unknown dimensions are skipped and picked up again after the
     * next refresh.
     */
    private void processRollback(final UUID eventId) {
        final RollbackCursor cursor =
                rollbackCursors.computeIfAbsent(eventId, ignored -> new RollbackCursor());
        if (cursor.entries.isEmpty() || cursor.index >= cursor.entries.size()) {
            cursor.refresh(savedData.entries(eventId));
        }
        if (cursor.entries.isEmpty()) {
            finishRollback(eventId);
            return;
        }
        int restored = 0;
        int inspected = 0;
        while (
                restored < 256
                        && inspected < ROLLBACK_INSPECTIONS_PER_TICK
                        && cursor.index < cursor.entries.size()
        ) {
            final MeteorBlockChange entry = cursor.entries.get(cursor.index++);
            inspected++;
            final ServerLevel level = findLevel(entry.dimensionId());
            final BlockPos position = BlockPos.of(entry.blockPosition());
            if (level == null || !level.hasChunkAt(position)) {
                continue;
            }
            final BlockState currentState = level.getBlockState(position);
            // When the model rejects the current state, the recorded entry is dropped without
            // restoring, so a block changed since the impact is left alone.
            if (!MeteorRollbackModel.canRestore(currentState, entry.changedState())) {
                savedData.clear(entry);
                continue;
            }
            if (currentState.equals(entry.originalState())) {
                savedData.clear(entry);
                continue;
            }
            // Flags 34: update clients without dropping items from the replaced block
            if (level.setBlock(position, entry.originalState(), 34)) {
                restored++;
                savedData.clear(entry);
            }
        }
        // Finishing depends on saved data, not on the cursor, so entries that were skipped keep
        // the rollback going.
        if (!savedData.hasEntries(eventId)) {
            finishRollback(eventId);
        }
    }

    private void finishRollback(final UUID eventId) {
        rollbackEvents.remove(eventId);
        rollbackCursors.remove(eventId);
        if (savedData != null) {
            savedData.finishRollback(eventId);
        }
    }

    /**
     * Linear search by dimension id string; returns null when detached or when no level matches.
     */
    private ServerLevel findLevel(final String wantedDimensionId) {
        if (server == null) {
            return null;
        }
        for (final ServerLevel level : server.getAllLevels()) {
            if (dimensionId(level).equals(wantedDimensionId)) {
                return level;
            }
        }
        return null;
    }

    private static String dimensionId(final ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Used both to accept impact sites and to limit which blocks crater carving may remove.
     */
    private static boolean isNaturalImpactBlock(final BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.SNOW)
                || state.is(BlockTags.ICE)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.MUD)
                || state.is(Blocks.TERRACOTTA);
    }

    /**
     * Dimensions are compared by identifier string. Region bounds are inclusive on both ends, and
     * Radius uses an inclusive squared-distance test, while Global matches any level and position.
     */
    private static boolean contains(
            final EventArea area,
            final ServerLevel level,
            final double x,
            final double z
    ) {
        final String dimensionId = level.dimension().identifier().toString();
        return switch (area) {
            case EventArea.Global ignored -> true;
            case EventArea.Dimension dimension -> dimension.dimensionId().equals(dimensionId);
            case EventArea.Region region -> region.dimensionId().equals(dimensionId)
                    && x >= region.minX()
                    && x <= region.maxX()
                    && z >= region.minZ()
                    && z <= region.maxZ();
            case EventArea.Radius radius -> {
                final double dx = x - radius.centerX();
                final double dz = z - radius.centerZ();
                yield radius.dimensionId().equals(dimensionId)
                        && dx * dx + dz * dz <= radius.radius() * radius.radius();
            }
        };
    }

    /**
     * Keeps each offset with its chosen state, so the same materials are used in flight, in the
     * core and in debris.
     */
    private record MeteorBlock(MeteoriteShapeModel.BlockOffset offset, BlockState state) {
    }

    /**
     * Integer launch origin plus the per-tick horizontal velocity given to every falling block.
     */
    private record MeteorLaunch(
            int x,
            int y,
            int z,
            double velocityX,
            double velocityZ
    ) {
    }

    private record PendingImpact(
            UUID eventId,
            ServerLevel level,
            BlockPos impact,
            double intensity,
            List<MeteorBlock> blocks,
            List<UUID> visualEntityIds,
            long launchedAtTick
    ) {
        /**
         * List.copyOf gives the record unmodifiable lists that later changes to the caller's lists
         * cannot affect.
         */
        private PendingImpact {
            blocks = List.copyOf(blocks);
            visualEntityIds = List.copyOf(visualEntityIds);
        }
    }

    /**
     * Clock time when the transition began, the model's target time, and the game tick used for
     * elapsed time.
     */
    private record NightTransition(
            long startDayTime,
            long targetDayTime,
            long startedAtTick
    ) {
    }

    /**
     * lastPosition is where settlement searches from; it is the launch position until a tick sees
     * the entity.
     */
    private record PendingDebris(
            UUID eventId,
            ServerLevel level,
            UUID entityId,
            BlockState state,
            BlockPos lastPosition,
            long launchedAtTick
    ) {
        private PendingDebris withLastPosition(final BlockPos position) {
            return new PendingDebris(
                    eventId,
                    level,
                    entityId,
                    state,
                    position.immutable(),
                    launchedAtTick
            );
        }
    }

    /**
     * Mutable position in a snapshot of saved entries, so clearing entries in saved data during a
     * pass does not disturb the walk.
     */
    private static final class RollbackCursor {
        private List<MeteorBlockChange> entries = List.of();
        private int index;

        private void refresh(final List<MeteorBlockChange> entries) {
            this.entries = List.copyOf(entries);
            index = 0;
        }
    }
}
