/*
 * Runs an infection that spreads during active outbreak events, and a radiation sickness that
 * builds up from exposure, and applies both diseases' symptoms to players and mobs. Fabric
 * callbacks attach the service when the server starts. Once a second they update every online
 * player's radiation dose and infection and every mob's infection, and they drop all in-memory
 * state when the server stops. An outside event system drives outbreaks through phaseChanged and
 * tick: the first active call seeds infections inside the event area, and later calls spread
 * contagion from infected sources and refresh per-event counters. Player infections and radiation
 * doses live in saved world data, while mob infections, timers and counters live in UUID-keyed
 * maps here.
 */
package dev.tellenex.disease;

import dev.tellenex.Tellenex;
import dev.tellenex.climate.HeatExposureModel;
import dev.tellenex.cosmos.CosmosEffects;
import dev.tellenex.cosmos.RadiationModel;
import dev.tellenex.cosmos.RadiationService;
import dev.tellenex.disease.persistence.PlayerDiseaseEntry;
import dev.tellenex.disease.persistence.PlayerDiseaseSavedData;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.social.SitService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public final class DiseaseOutbreakService {
    /**
     * Updates in onEndServerTick run only on game ticks divisible by this value, which is once a
     * second at the normal 20 ticks per second.
     */
    private static final int UPDATE_INTERVAL_TICKS = 20;
    /**
     * Twice the update interval, so each reapplied effect overlaps the previous one and a symptom
     * stays continuous while updates keep renewing it, then fades within two seconds once they
     * stop.
     */
    private static final int EFFECT_DURATION_TICKS = 40;
    /**
     * Caps new mob infections in one spreadToMobs call; once the cap is reached both loops break,
     * so sources later in the list get no roll that update.
     */
    private static final int MAXIMUM_NEW_MOB_INFECTIONS_PER_UPDATE = 24;
    /**
     * Separate modifier ids let the infection and radiation health penalties stack and be removed
     * independently of each other.
     */
    private static final Identifier INFECTION_HEALTH_MODIFIER = Tellenex.id("infection_health_penalty");
    private static final Identifier RADIATION_HEALTH_MODIFIER = Tellenex.id("radiation_health_penalty");
    private final RadiationService radiation;
    private final SitService sitService;
    /**
     * One random source is shared by seeding, spread rolls, symptom rolls, forced-sit lengths and
     * sample drops.
     */
    private final RandomSource random = RandomSource.create();
    /**
     * Mob infections exist only in memory, keyed by entity UUID; an entry leaves when the mob is
     * killed, when it expires in onEndServerTick, or on detach.
     */
    private final Map<UUID, MobInfection> infectedMobs = new LinkedHashMap<>();
    /**
     * Game tick of the last radiation damage per player; the first entry is the current tick, so
     * damage starts one interval after exposure ends rather than at once.
     */
    private final Map<UUID, Long> lastRadiationDamageTicks = new LinkedHashMap<>();
    /**
     * Game tick until which a forced sit is held; maybeForceSit checks and clears it.
     */
    private final Map<UUID, Long> forcedSitUntilTicks = new LinkedHashMap<>();
    /**
     * Bed-use attempts counted by interceptInfectedBed until the player's required number is
     * reached.
     */
    private final Map<UUID, Integer> sleepAttempts = new LinkedHashMap<>();
    /**
     * Sleeping state seen at the previous update, which trackSleep compares against to detect
     * waking up.
     */
    private final Map<UUID, Boolean> wasSleeping = new LinkedHashMap<>();
    /**
     * Per-event counters keyed by event instance id, created the first time the event is seeded.
     */
    private final Map<UUID, MutableOutbreakStatus> statuses = new LinkedHashMap<>();
    /**
     * Set.add returning false here is what makes seedOutbreak run only once per event until remove
     * is called.
     */
    private final Set<UUID> seededEvents = new LinkedHashSet<>();
    /**
     * Null until SERVER_STARTED and again after SERVER_STOPPED; most methods check this and
     * savedData and do nothing while detached.
     */
    private MinecraftServer server;
    private PlayerDiseaseSavedData savedData;

    public DiseaseOutbreakService(RadiationService radiation, SitService sitService) {
        this.radiation = radiation;
        this.sitService = sitService;
    }

    /**
     * Hooks the service into server start and stop, end of tick, respawn, bed use and kill events;
     * nothing else runs until SERVER_STARTED calls attach.
     */
    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::attach);
        ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
        // alive being false means a respawn after death: the radiation dose and per-player timers
        // reset, but the saved infection entry is not cleared here, so an infection carries over.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            if (!alive && savedData != null) {
                savedData.clearRadiation(newPlayer.getUUID());
                lastRadiationDamageTicks.remove(newPlayer.getUUID());
                forcedSitUntilTicks.remove(newPlayer.getUUID());
                sleepAttempts.remove(newPlayer.getUUID());
                wasSleeping.remove(newPlayer.getUUID());
            }
        });
        UseBlockCallback.EVENT.register(this::interceptInfectedBed);
        // Killing an infected mob always removes its entry; only a player killer then rolls for a
        // sample drop at the mob's block position.
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((level, killer, killed, damageSource) -> {
            MobInfection infection = infectedMobs.remove(killed.getUUID());
            if (infection != null
                    && killer instanceof ServerPlayer
                    && random.nextDouble() < DiseaseTreatmentModel.ACTIVE_SAMPLE_DROP_CHANCE) {
                Block.popResource(
                        level,
                        killed.blockPosition(),
                        new ItemStack(DiseaseItems.ACTIVE_BIOLOGICAL_SAMPLE)
                );
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(stoppedServer -> {
            // Only the server that was attached triggers detach, so a stop from another server
            // instance leaves the state alone.
            if (server == stoppedServer) {
                detach();
            }
        });
    }

    /**
     * Entering ACTIVE seeds at once, and a terminal phase drops the seeded flag and counters; any
     * other phase changes nothing.
     */
    public void phaseChanged(EventSnapshot event, long gameTick) {
        if (event.phase() == EventPhase.ACTIVE) {
            seedOutbreak(event, gameTick);
        }
        if (event.phase().isTerminal()) {
            remove(event.instanceId());
        }
    }

    /**
     * seedOutbreak is a no-op after the first seeding. Players are spread to before mobs, and
     * spreadToMobs rebuilds its source list, so players infected in this call already act as
     * sources for mobs.
     */
    public void tick(EventSnapshot event, long gameTick) {
        if (server == null || savedData == null || event.phase() != EventPhase.ACTIVE) {
            return;
        }
        seedOutbreak(event, gameTick);
        spreadToPlayers(event, gameTick);
        spreadToMobs(event, gameTick);
        refreshStatus(event.instanceId());
    }

    /**
     * Player infections and infected mobs stay; only the seeded flag and counters go, so a later
     * ACTIVE phase with the same id seeds again.
     */
    public void remove(UUID eventId) {
        seededEvents.remove(eventId);
        statuses.remove(eventId);
    }

    /**
     * Recounts the live totals before copying them into an immutable record; an unknown id gives
     * an empty result.
     */
    public Optional<OutbreakStatus> status(UUID eventId) {
        MutableOutbreakStatus status = statuses.get(eventId);
        if (status == null) {
            return Optional.empty();
        }
        refreshStatus(eventId);
        return Optional.of(new OutbreakStatus(
                status.initialPlayerInfections,
                status.initialMobInfections,
                status.transmittedInfections,
                status.infectedPlayers,
                status.infectedMobs,
                status.immunePlayers
        ));
    }

    /**
     * Also works while detached, when the infection reads as absent and the stored dose as zero.
     * Elapsed time is clamped at zero, so a start tick after the player's level time counts as
     * zero elapsed. The radiation stage uses the larger of live exposure and stored dose.
     */
    public PlayerStatus playerStatus(ServerPlayer player) {
        boolean immune = isImmune(player);
        Optional<PlayerDiseaseEntry> infection = savedData == null
                ? Optional.empty()
                : savedData.get(player.getUUID());
        long gameTick = player.level().getGameTime();
        int infectionStage = infection.map(entry -> DiseaseModel.infectionStage(
                        Math.max(0L, gameTick - entry.infectionStartedAtTick()),
                        entry.infectionSeverity()))
                .orElse(0);
        double radiationSeverity = Math.max(
                radiation.currentExposure(player.getUUID()),
                savedData == null ? 0.0D : savedData.radiationDose(player.getUUID())
        );
        int radiationStage = DiseaseModel.radiationSicknessStage(radiationSeverity);
        return new PlayerStatus(immune, infection.isPresent(), infectionStage, radiationStage);
    }

    /**
     * Radiation sickness counts as present when either the live exposure or the stored dose
     * reaches the mild threshold.
     */
    public boolean hasDisease(ServerPlayer player, DiseaseType type) {
        return switch (type) {
            case INFECTION -> savedData != null && savedData.get(player.getUUID()).isPresent();
            case RADIATION_SICKNESS -> Math.max(
                    radiation.currentExposure(player.getUUID()),
                    savedData == null ? 0.0D : savedData.radiationDose(player.getUUID())
            ) >= DiseaseModel.RADIATION_MILD_THRESHOLD;
        };
    }

    /**
     * Rejects severity outside 0 to 1, as well as NaN and infinity. Any type other than INFECTION
     * sets the stored radiation dose directly to the severity and restarts the damage timer.
     */
    public boolean giveDisease(ServerPlayer player, DiseaseType type, double severity) {
        if (server == null
                || savedData == null
                || player == null
                || type == null
                || !Double.isFinite(severity)
                || severity < 0.0D
                || severity > 1.0D) {
            return false;
        }
        if (type == DiseaseType.INFECTION) {
            // forceInfect is used here, while spread goes through infect in infectPlayer; sleep
            // tracking restarts so the new symptom profile starts from a clean count.
            savedData.forceInfect(
                    player.getUUID(),
                    server.overworld().getGameTime(),
                    severity,
                    DiseaseModel.randomInfectionProfile(random)
            );
            sleepAttempts.remove(player.getUUID());
            wasSleeping.remove(player.getUUID());
            return true;
        }
        savedData.updateRadiationDose(player.getUUID(), severity);
        lastRadiationDamageTicks.remove(player.getUUID());
        return true;
    }

    /**
     * Whether treatment works is decided by DiseaseTreatmentModel from infection presence, stored
     * dose and live exposure; only CURED changes any state.
     */
    public DiseaseTreatmentResult treatDisease(ServerPlayer player, DiseaseType type) {
        if (server == null || savedData == null || player == null || type == null) {
            return DiseaseTreatmentResult.NOT_AFFECTED;
        }
        UUID playerId = player.getUUID();
        double exposure = radiation.currentExposure(playerId);
        DiseaseTreatmentResult result = DiseaseTreatmentModel.result(
                type,
                savedData.get(playerId).isPresent(),
                savedData.radiationDose(playerId),
                exposure
        );
        if (result != DiseaseTreatmentResult.CURED) {
            return result;
        }
        if (type == DiseaseType.INFECTION) {
            clearInfection(player);
        } else {
            savedData.clearRadiation(playerId);
            lastRadiationDamageTicks.remove(playerId);
            forcedSitUntilTicks.remove(playerId);
            player.removeEffect(CosmosEffects.RADIATION);
            // A penalty of zero removes the radiation modifier, which restores max health.
            applyHealthPenalty(player, RADIATION_HEALTH_MODIFIER, 0.0D);
        }
        return result;
    }

    /**
     * computeIfAbsent loads the world's existing disease data or creates an empty set.
     */
    private void attach(MinecraftServer startedServer) {
        server = startedServer;
        savedData = server.getDataStorage().computeIfAbsent(PlayerDiseaseSavedData.TYPE);
    }

    /**
     * Clearing every map means no mob infection, timer or outbreak counter outlives the server
     * that produced it.
     */
    private void detach() {
        server = null;
        savedData = null;
        infectedMobs.clear();
        lastRadiationDamageTicks.clear();
        forcedSitUntilTicks.clear();
        sleepAttempts.clear();
        wasSleeping.clear();
        statuses.clear();
        seededEvents.clear();
    }

    /**
     * The overworld's game time is the one clock for all dimensions: for example, tick 1240 runs
     * an update and 1241 does not. Each player's radiation is updated before their infection.
     */
    private void onEndServerTick(MinecraftServer tickingServer) {
        if (server != tickingServer || savedData == null) {
            return;
        }
        long gameTick = server.overworld().getGameTime();
        if (gameTick % UPDATE_INTERVAL_TICKS != 0L) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            updateRadiationDisease(player, gameTick);
            updatePlayerDisease(player, gameTick);
        }
        // Mob infections expire after a fixed duration.
        infectedMobs.entrySet().removeIf(entry ->
                gameTick - entry.getValue().startedAtTick() >= DiseaseModel.INFECTION_END_TICKS);
        // Scans every entity in every level each second; updateMobDisease returns at once for mobs
        // without an entry.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob mob) {
                    updateMobDisease(mob, gameTick);
                }
            }
        }
    }

    /**
     * Seeds one event once: it picks random susceptible players and random overworld mobs inside
     * the area, with counts scaled by event intensity, and records how many infections took hold.
     */
    private void seedOutbreak(EventSnapshot event, long gameTick) {
        if (server == null || savedData == null || !seededEvents.add(event.instanceId())) {
            return;
        }
        MutableOutbreakStatus status = statuses.computeIfAbsent(
                event.instanceId(),
                ignored -> new MutableOutbreakStatus()
        );
        // Candidates are alive, not in creative or spectator mode, inside the area (which also
        // requires the overworld), not immune and not already infected.
        List<ServerPlayer> susceptiblePlayers = server.getPlayerList().getPlayers().stream()
                .filter(LivingEntity::isAlive)
                .filter(candidate -> !candidate.isCreative() && !candidate.isSpectator())
                .filter(candidate -> contains(event.area(), candidate.level(), candidate.getX(), candidate.getZ()))
                .filter(candidate -> !isImmune(candidate))
                .filter(candidate -> savedData.get(candidate.getUUID()).isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));
        int playerSeeds = DiseaseModel.initialPlayerInfections(
                susceptiblePlayers.size(),
                event.intensity().value()
        );
        // Removing the picked index draws without replacement, so no player is chosen twice;
        // infectPlayer can still refuse, so only successes are counted.
        for (int index = 0; index < playerSeeds && !susceptiblePlayers.isEmpty(); index++) {
            ServerPlayer player = susceptiblePlayers.remove(random.nextInt(susceptiblePlayers.size()));
            if (infectPlayer(player, gameTick, event.intensity().value())) {
                status.initialPlayerInfections++;
            }
        }

        // Mob candidates come only from the overworld's entities.
        List<Mob> mobCandidates = new ArrayList<>();
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof Mob mob
                    && mob.isAlive()
                    && contains(event.area(), server.overworld(), mob.getX(), mob.getZ())) {
                mobCandidates.add(mob);
            }
        }
        // Seeds are 1 plus floor(5 times intensity), capped by the candidate count and by 8.
        // Intensity 0.6 gives 4 seeds, or 2 if only two mobs are in the area, and intensity 2.0
        // gives 11, which is capped to 8.
        int mobSeeds = Math.min(8, Math.min(
                mobCandidates.size(),
                1 + (int) Math.floor(5.0D * event.intensity().value())
        ));
        for (int index = 0; index < mobSeeds && !mobCandidates.isEmpty(); index++) {
            Mob mob = mobCandidates.remove(random.nextInt(mobCandidates.size()));
            if (infectMob(mob, gameTick, event.intensity().value())) {
                status.initialMobInfections++;
            }
        }
        refreshStatus(event.instanceId());
    }

    private void spreadToPlayers(EventSnapshot event, long gameTick) {
        // The source list is built once before the loop, so players infected during this call do
        // not spread to others until the next call.
        List<ServerPlayer> infectedPlayers = server.getPlayerList().getPlayers().stream()
                .filter(player -> player.level().dimension().equals(Level.OVERWORLD))
                .filter(player -> savedData.get(player.getUUID()).isPresent())
                .toList();
        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            if (!target.isAlive()
                    || target.isCreative()
                    || target.isSpectator()
                    || isImmune(target)
                    || savedData.get(target.getUUID()).isPresent()
                    || !contains(event.area(), target.level(), target.getX(), target.getZ())) {
                continue;
            }
            // Count infected players and mobs within contact range of the target.
            int sources = 0;
            // Starts at the radius and only drops as sources are found, so the distance passed on
            // never exceeds the radius.
            double nearestDistance = DiseaseModel.CONTAGION_RADIUS_BLOCKS;
            for (ServerPlayer source : infectedPlayers) {
                // A source in another level never counts, even if its coordinates are close.
                if (source == target || source.level() != target.level()) {
                    continue;
                }
                double distance = source.distanceTo(target);
                if (distance < DiseaseModel.CONTAGION_RADIUS_BLOCKS) {
                    sources++;
                    nearestDistance = Math.min(nearestDistance, distance);
                }
            }
            // The inflated box is a cube, so mobs in its corners can be farther away than the
            // radius; they still add a source, but the min keeps the nearest distance capped at
            // the radius.
            AABB bounds = target.getBoundingBox().inflate(DiseaseModel.CONTAGION_RADIUS_BLOCKS);
            List<Mob> nearbyInfectedMobs = target.level().getEntitiesOfClass(
                    Mob.class,
                    bounds,
                    nearbyMob -> infectedMobs.containsKey(nearbyMob.getUUID())
            );
            for (Mob mob : nearbyInfectedMobs) {
                sources++;
                nearestDistance = Math.min(nearestDistance, mob.distanceTo(target));
            }
            if (sources == 0) {
                continue;
            }
            // The last argument is true when the target's block position has no view of the sky.
            double chance = DiseaseModel.contagionChance(
                    event.intensity().value(),
                    nearestDistance,
                    sources,
                    !target.level().canSeeSky(target.blockPosition())
            );
            // infectPlayer is tried only after the roll succeeds; the status entry exists because
            // seeding creates it along with the seeded flag, and the two are always removed
            // together.
            if (random.nextDouble() < chance && infectPlayer(target, gameTick, event.intensity().value())) {
                statuses.get(event.instanceId()).transmittedInfections++;
            }
        }
    }

    /**
     * Sources are infected overworld players, including those infected earlier in this tick, and
     * infected mobs in the overworld.
     */
    private void spreadToMobs(EventSnapshot event, long gameTick) {
        List<Entity> sources = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level().dimension().equals(Level.OVERWORLD)
                    && savedData.get(player.getUUID()).isPresent()) {
                sources.add(player);
            }
        }
        for (Entity entity : server.overworld().getAllEntities()) {
            if (infectedMobs.containsKey(entity.getUUID())) {
                sources.add(entity);
            }
        }
        int infectedThisUpdate = 0;
        for (Entity source : sources) {
            if (infectedThisUpdate >= MAXIMUM_NEW_MOB_INFECTIONS_PER_UPDATE) {
                break;
            }
            AABB bounds = source.getBoundingBox().inflate(DiseaseModel.CONTAGION_RADIUS_BLOCKS);
            // Mobs infected by an earlier source in this same update can still appear here, but
            // putIfAbsent in infectMob returns false for them, so they are not counted twice.
            List<Mob> nearby = source.level().getEntitiesOfClass(
                    Mob.class,
                    bounds,
                    mob -> mob.isAlive() && !infectedMobs.containsKey(mob.getUUID())
            );
            for (Mob target : nearby) {
                if (infectedThisUpdate >= MAXIMUM_NEW_MOB_INFECTIONS_PER_UPDATE) {
                    break;
                }
                // Each pairing counts as a single source and is scaled by 0.65, so a base chance
                // of 0.4 becomes 0.26.
                double chance = DiseaseModel.contagionChance(
                        event.intensity().value(),
                        source.distanceTo(target),
                        1,
                        !target.level().canSeeSky(target.blockPosition())
                ) * 0.65D;
                if (random.nextDouble() < chance && infectMob(target, gameTick, event.intensity().value())) {
                    infectedThisUpdate++;
                    statuses.get(event.instanceId()).transmittedInfections++;
                }
            }
        }
    }

    /**
     * Severity is floored at 0.1, so an intensity of 0.05 still infects at 0.1; the saved data
     * decides whether a new infection was recorded.
     */
    private boolean infectPlayer(ServerPlayer player, long gameTick, double severity) {
        return !isImmune(player) && savedData.infect(
                player.getUUID(),
                gameTick,
                Math.max(0.1D, severity),
                DiseaseModel.randomInfectionProfile(random)
        );
    }

    /**
     * putIfAbsent keeps the first infection's start tick, so reinfecting a mob never restarts its
     * clock.
     */
    private boolean infectMob(Mob mob, long gameTick, double severity) {
        return infectedMobs.putIfAbsent(mob.getUUID(), new MobInfection(
                gameTick,
                Math.max(0.1D, severity)
        )) == null;
    }

    /**
     * Runs each second for each online player: it clears leftovers when the player is not
     * infected, ends the infection after its fixed length, and otherwise applies stage-based
     * effects and profile-driven symptoms.
     */
    private void updatePlayerDisease(ServerPlayer player, long gameTick) {
        Optional<PlayerDiseaseEntry> entry = savedData.get(player.getUUID());
        // Clearing every update makes effects and the penalty lapse even if the saved entry was
        // removed somewhere else.
        if (entry.isEmpty()) {
            player.removeEffect(DiseaseEffects.INFECTION);
            applyHealthPenalty(player, INFECTION_HEALTH_MODIFIER, 0.0D);
            wasSleeping.remove(player.getUUID());
            return;
        }
        long elapsed = Math.max(0L, gameTick - entry.get().infectionStartedAtTick());
        if (elapsed >= DiseaseModel.INFECTION_END_TICKS) {
            clearInfection(player);
            return;
        }
        int stage = DiseaseModel.infectionStage(elapsed, entry.get().infectionSeverity());
        // The amplifier is the stage minus one, so stage 1 gives level I; stage 0 also maps to
        // amplifier 0.
        player.addEffect(new MobEffectInstance(
                DiseaseEffects.INFECTION,
                EFFECT_DURATION_TICKS,
                Math.max(0, stage - 1),
                false,
                false,
                false
        ));
        // Symptom profile bits: 1 health loss, 2 item drop, 4 forced sit.
        int profile = entry.get().symptomProfile();
        // The penalty is 0.15 per stage, capped at 0.5: stage 2 gives 0.30, so 20 max health
        // becomes 14 under a total multiplier, and stage 4 would give 0.6 but is held at 0.5.
        applyHealthPenalty(
                player,
                INFECTION_HEALTH_MODIFIER,
                DiseaseModel.hasProfile(profile, DiseaseModel.PROFILE_HEALTH_REDUCTION)
                        ? Math.min(0.5D, stage * 0.15D)
                        : 0.0D
        );
        applySymptoms(player, stage, profile, gameTick);
        // The base chance is multiplied by the stage inside maybeDropItem, so stage 2 gives 5% per
        // update.
        maybeDropItem(
                player,
                stage,
                DiseaseModel.hasProfile(profile, DiseaseModel.PROFILE_ITEM_DROP),
                gameTick,
                0.025D
        );
        maybeForceSit(
                player,
                stage,
                DiseaseModel.hasProfile(profile, DiseaseModel.PROFILE_FORCED_SIT),
                gameTick,
                0.025D,
                "\u0432\u044b \u043d\u0435 \u0432 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0438 \u0432\u0441\u0442\u0430\u0442\u044c..."
        );
        trackSleep(player, profile);
    }

    /**
     * Accumulates each player's dose from live exposure and, once the dose reaches a stage,
     * applies the radiation effect, health penalty, item drops and forced sits; damage and extra
     * symptoms apply only after exposure has stopped.
     */
    private void updateRadiationDisease(ServerPlayer player, long gameTick) {
        UUID playerId = player.getUUID();
        // Dead, creative and spectator players have their dose wiped on every update rather than
        // kept.
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) {
            savedData.clearRadiation(playerId);
            lastRadiationDamageTicks.remove(playerId);
            return;
        }
        double exposure = radiation.currentExposure(playerId);
        // The new dose is stored before staging, so the stored value always reflects this update's
        // exposure.
        double dose = DiseaseModel.updatedRadiationDose(savedData.radiationDose(playerId), exposure);
        savedData.updateRadiationDose(playerId, dose);
        int stage = DiseaseModel.radiationSicknessStage(dose);
        if (stage <= 0) {
            lastRadiationDamageTicks.remove(playerId);
            // The radiation effect is left in place while exposure itself still has a stage, so
            // this service does not strip an effect the radiation service keeps applying.
            if (RadiationModel.stage(exposure) == 0) {
                player.removeEffect(CosmosEffects.RADIATION);
            }
            applyHealthPenalty(player, RADIATION_HEALTH_MODIFIER, 0.0D);
            return;
        }
        player.addEffect(new MobEffectInstance(
                CosmosEffects.RADIATION,
                EFFECT_DURATION_TICKS,
                stage - 1,
                false,
                false,
                false
        ));
        // 0.18 per stage, capped at 0.5: stage 1 gives 0.18, stage 2 gives 0.36, and stage 3 would
        // give 0.54 but is held at 0.5.
        applyHealthPenalty(player, RADIATION_HEALTH_MODIFIER, Math.min(0.5D, stage * 0.18D));
        // Item drops are always enabled for radiation, at 0.045 per stage: stage 2 gives 9% per
        // update.
        maybeDropItem(player, stage, true, gameTick, 0.045D);
        // Forced sitting needs stage 3 or above, where 0.055 times 3 gives a 16.5% chance per
        // update.
        maybeForceSit(
                player,
                stage,
                stage >= 3,
                gameTick,
                0.055D,
                "\u0432\u044b \u043d\u0435 \u0432 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0438 \u0432\u0441\u0442\u0430\u0442\u044c..."
        );
        // While still exposed, damage and symptoms are left to the radiation service.
        if (RadiationModel.stage(exposure) > 0) {
            return;
        }
        // The first time through, this records the current tick. With an interval of 100, a first
        // pass at tick 2000 means the first damage comes at 2100.
        long previousDamageTick = lastRadiationDamageTicks.computeIfAbsent(
                playerId,
                ignored -> gameTick
        );
        if (gameTick - previousDamageTick >= RadiationModel.damageIntervalTicks(stage)) {
            // One point of magic damage per interval.
            player.hurtServer(player.level(), player.level().damageSources().magic(), 1.0F);
            lastRadiationDamageTicks.put(playerId, gameTick);
        }
        applyRadiationSymptoms(player, stage, gameTick);
    }

    /**
     * Applies ongoing hunger, adds slowness from stage 2, and on each player-offset pulse applies
     * one symptom chosen by stage, tick and player.
     */
    private static void applyRadiationSymptoms(ServerPlayer player, int stage, long gameTick) {
        player.addEffect(new MobEffectInstance(
                MobEffects.HUNGER,
                EFFECT_DURATION_TICKS,
                stage >= 3 ? 1 : 0,
                false,
                false,
                false
        ));
        if (stage >= 2) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.SLOWNESS,
                    EFFECT_DURATION_TICKS,
                    stage >= 3 ? 1 : 0,
                    false,
                    false,
                    false
            ));
        }
        // The low UUID bits give each player a fixed offset, so pulses do not land on everyone at
        // the same second.
        long playerSeed = player.getUUID().getLeastSignificantBits();
        int interval = RadiationModel.symptomIntervalTicks(stage);
        if (!HeatExposureModel.periodicPulse(gameTick, playerSeed, interval)) {
            return;
        }
        // Weakness lasts 80 ticks at stage 1 and 120 later, at amplifier stage minus two floored
        // at zero; nausea lasts 80 ticks at stage 2 and 120 otherwise; any other result applies
        // nothing.
        switch (RadiationModel.symptom(stage, gameTick, playerSeed)) {
            case WEAKNESS -> player.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS,
                    stage == 1 ? 80 : 120,
                    Math.max(0, stage - 2),
                    false,
                    false,
                    false
            ));
            case NAUSEA -> player.addEffect(new MobEffectInstance(
                    MobEffects.NAUSEA,
                    stage == 2 ? 80 : 120,
                    0,
                    false,
                    false,
                    false
            ));
            case BLINDNESS -> player.addEffect(new MobEffectInstance(
                    MobEffects.BLINDNESS,
                    EFFECT_DURATION_TICKS,
                    0,
                    false,
                    false,
                    false
            ));
            default -> {
            }
        }
    }

    /**
     * Stage 0 applies nothing. Otherwise hunger and weakness scale with stage, and the profile
     * bits gate extra slowness and periodic nausea.
     */
    private static void applySymptoms(ServerPlayer player, int stage, int profile, long gameTick) {
        if (stage <= 0) {
            return;
        }
        player.addEffect(new MobEffectInstance(
                MobEffects.HUNGER,
                EFFECT_DURATION_TICKS,
                stage >= 3 ? 1 : 0,
                false,
                false,
                false
        ));
        if (stage >= 2) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS,
                    EFFECT_DURATION_TICKS,
                    stage >= 3 ? 1 : 0,
                    false,
                    false,
                    false
            ));
        }
        long seed = player.getUUID().getLeastSignificantBits();
        // Extra weakness pulses every 320 ticks at stage 1 and every 220 ticks after that.
        int weaknessInterval = stage == 1 ? 320 : 220;
        // The pulse covers one once-a-second update per interval. Adding the seed offsets pulses
        // per player.
        if (HeatExposureModel.periodicPulse(gameTick, seed, weaknessInterval)) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS,
                    stage >= 3 ? 100 : 60,
                    stage >= 3 ? 1 : 0,
                    false,
                    false,
                    false
            ));
        }
        // Profile bit 8: slowness at late stage.
        if (stage >= 3 && DiseaseModel.hasProfile(profile, DiseaseModel.PROFILE_SLOWNESS)) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.SLOWNESS,
                    EFFECT_DURATION_TICKS,
                    0,
                    false,
                    false,
                    false
            ));
        }
        // Nausea pulses every 400, 260 or 160 ticks for stages 1, 2 and 3 or more.
        int symptomInterval = stage == 1 ? 400 : stage == 2 ? 260 : 160;
        // Profile bit 16: periodic nausea.
        if (DiseaseModel.hasProfile(profile, DiseaseModel.PROFILE_NAUSEA)
                && HeatExposureModel.periodicPulse(gameTick, seed, symptomInterval)) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.NAUSEA,
                    stage >= 3 ? 100 : 60,
                    0,
                    false,
                    false,
                    false
            ));
        }
    }

    /**
     * Sets or removes a total-multiplier cut to max health under the given id; a missing attribute
     * does nothing.
     */
    private void applyHealthPenalty(ServerPlayer player, Identifier modifierId, double penalty) {
        AttributeInstance attribute = player.getAttribute(Attributes.MAX_HEALTH);
        if (attribute == null) {
            return;
        }
        if (penalty <= 0.0D) {
            attribute.removeModifier(modifierId);
            return;
        }
        // A transient modifier is not written to the player's saved data, so the periodic updates
        // reapply it.
        attribute.addOrUpdateTransientModifier(new AttributeModifier(
                modifierId,
                -penalty,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
        // Pulls current health down to the reduced maximum; dead players are skipped.
        if (player.isAlive()) {
            player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
        }
    }

    /**
     * Rolls chance times stage, from stage 2 up, and on success drops one item from a random
     * non-empty slot.
     */
    private void maybeDropItem(
            ServerPlayer player,
            int stage,
            boolean enabled,
            long gameTick,
            double chance
    ) {
        if (!enabled
                || stage < 2
                || random.nextDouble() >= chance * stage) {
            return;
        }
        // Collecting the occupied slots first makes every non-empty slot equally likely, whatever
        // the stack sizes.
        List<Integer> occupiedSlots = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (!player.getInventory().getItem(slot).isEmpty()) {
                occupiedSlots.add(slot);
            }
        }
        if (occupiedSlots.isEmpty()) {
            return;
        }
        int slot = occupiedSlots.get(random.nextInt(occupiedSlots.size()));
        // Takes a single item off the slot, not the whole stack.
        ItemStack stack = player.getInventory().removeItem(slot, 1);
        if (!stack.isEmpty()) {
            player.drop(stack, true);
        }
    }

    /**
     * An active timer is checked first: while it has not run out and forceSit still succeeds, the
     * player stays seated and no new roll happens. Otherwise the timer is cleared and a new roll
     * can start another sit in the same update.
     */
    private void maybeForceSit(
            ServerPlayer player,
            int stage,
            boolean enabled,
            long gameTick,
            double chance,
            String message
    ) {
        UUID playerId = player.getUUID();
        Long until = forcedSitUntilTicks.get(playerId);
        if (until != null) {
            if (gameTick < until && sitService.forceSit(player)) {
                return;
            }
            forcedSitUntilTicks.remove(playerId);
        }
        if (!enabled
                || stage < 2
                || random.nextDouble() >= chance * stage) {
            return;
        }
        if (sitService.forceSit(player)) {
            // A sit lasts 100 plus 0 to 119 ticks, which is 5 to just under 11 seconds; the timer
            // and message are set only if forceSit succeeded.
            forcedSitUntilTicks.put(playerId, gameTick + 100L + random.nextInt(120));
            player.sendOverlayMessage(Component.literal(message)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Shows the poor-sleep message once when a player with the sleep profile goes from sleeping to
     * awake; put returns the previous state that is compared here.
     */
    private void trackSleep(ServerPlayer player, int profile) {
        UUID playerId = player.getUUID();
        // Profile bit 32: disturbed sleep.
        if (!DiseaseModel.hasProfile(profile, DiseaseModel.PROFILE_SLEEP_RESISTANCE)) {
            wasSleeping.remove(playerId);
            return;
        }
        boolean sleeping = player.isSleeping();
        if (Boolean.TRUE.equals(wasSleeping.put(playerId, sleeping)) && !sleeping) {
            player.sendOverlayMessage(Component.literal(
                            "\u0432\u044b \u0441\u043f\u0430\u043b\u0438 \u043f\u043b\u043e\u0445\u043e \u0438 \u0447\u0443\u0432\u0441\u0442\u0432\u0443\u0435\u0442\u0435 "
                                    + "\u0441\u0435\u0431\u044f \u0440\u0430\u0437\u0431\u0438\u0442\u044b\u043c..."
                    )
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Only server-side main-hand clicks on beds by infected players whose profile has sleep
     * resistance are intercepted; all other clicks pass through unchanged.
     */
    private InteractionResult interceptInfectedBed(
            Player player,
            Level level,
            InteractionHand hand,
            BlockHitResult hitResult
    ) {
        if (level.isClientSide()
                || hand != InteractionHand.MAIN_HAND
                || !(player instanceof ServerPlayer serverPlayer)
                || !level.getBlockState(hitResult.getBlockPos()).is(BlockTags.BEDS)) {
            return InteractionResult.PASS;
        }
        Optional<PlayerDiseaseEntry> entry = savedData == null
                ? Optional.empty()
                : savedData.get(serverPlayer.getUUID());
        if (entry.isEmpty()
                || !DiseaseModel.hasProfile(entry.get().symptomProfile(), DiseaseModel.PROFILE_SLEEP_RESISTANCE)) {
            return InteractionResult.PASS;
        }
        UUID playerId = serverPlayer.getUUID();
        // With 3 attempts required, the first two bed uses fail with a message and the third
        // passes and resets the count.
        int attempts = sleepAttempts.getOrDefault(playerId, 0) + 1;
        // The required count depends only on the player id and the world seed, so it stays the
        // same for a player across restarts.
        int required = DiseaseModel.sleepAttemptsRequired(playerId, server.overworld().getSeed());
        if (attempts < required) {
            sleepAttempts.put(playerId, attempts);
            serverPlayer.sendOverlayMessage(Component.literal(
                            "\u0432\u044b \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043f\u043b\u043e\u0445\u043e \u0441\u0435\u0431\u044f "
                                    + "\u0447\u0443\u0432\u0441\u0442\u0432\u0443\u0435\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0443\u0441\u043d\u0443\u0442\u044c..."
                    )
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        sleepAttempts.remove(playerId);
        // Marking the player as sleeping means the next update that finds them awake shows the
        // poor-sleep message, even if this bed use did not lead to sleep.
        wasSleeping.put(playerId, true);
        return InteractionResult.PASS;
    }

    /**
     * Expired entries were already removed earlier in the same update, so there is no end check
     * here; weakness begins at stage 2 and slowness at stage 3.
     */
    private void updateMobDisease(Mob mob, long gameTick) {
        MobInfection infection = infectedMobs.get(mob.getUUID());
        if (infection == null) {
            return;
        }
        long elapsed = Math.max(0L, gameTick - infection.startedAtTick());
        int stage = DiseaseModel.infectionStage(elapsed, infection.severity());
        mob.addEffect(new MobEffectInstance(
                DiseaseEffects.INFECTION,
                EFFECT_DURATION_TICKS,
                Math.max(0, stage - 1),
                false,
                false,
                false
        ));
        if (stage >= 2) {
            mob.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS,
                    EFFECT_DURATION_TICKS,
                    stage >= 3 ? 1 : 0,
                    false,
                    false,
                    false
            ));
        }
        if (stage >= 3) {
            mob.addEffect(new MobEffectInstance(
                    MobEffects.SLOWNESS,
                    EFFECT_DURATION_TICKS,
                    0,
                    false,
                    false,
                    false
            ));
        }
    }

    /**
     * Always false while detached; otherwise it is fixed for each UUID and world seed.
     */
    private boolean isImmune(ServerPlayer player) {
        return server != null && DiseaseModel.isInnatelyImmune(
                player.getUUID(),
                server.overworld().getSeed()
        );
    }

    /**
     * Removes the saved infection and every effect, modifier and timer the infection set.
     */
    private void clearInfection(ServerPlayer player) {
        savedData.clear(player.getUUID());
        player.removeEffect(DiseaseEffects.INFECTION);
        applyHealthPenalty(player, INFECTION_HEALTH_MODIFIER, 0.0D);
        forcedSitUntilTicks.remove(player.getUUID());
        sleepAttempts.remove(player.getUUID());
        wasSleeping.remove(player.getUUID());
    }

    /**
     * The player counts cover every online player, not only those in the event area, and the mob
     * count covers every infected mob whatever event caused it.
     */
    private void refreshStatus(UUID eventId) {
        MutableOutbreakStatus status = statuses.get(eventId);
        if (status == null || server == null || savedData == null) {
            return;
        }
        status.infectedPlayers = server.getPlayerList().getPlayers().stream()
                .filter(player -> savedData.get(player.getUUID()).isPresent())
                .count();
        status.immunePlayers = server.getPlayerList().getPlayers().stream()
                .filter(this::isImmune)
                .count();
        status.infectedMobs = infectedMobs.size();
    }

    /**
     * Only overworld positions qualify, whatever the area names; the Y coordinate is ignored.
     */
    private static boolean contains(EventArea area, ServerLevel level, double x, double z) {
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return false;
        }
        String dimensionId = level.dimension().identifier().toString();
        return switch (area) {
            case EventArea.Global ignored -> true;
            case EventArea.Dimension dimension -> dimension.dimensionId().equals(dimensionId);
            // Region bounds are inclusive block coordinates: minX 0 and maxX 9 accept x from 0 up
            // to but not including 10, covering the whole of block 9.
            case EventArea.Region region -> region.dimensionId().equals(dimensionId)
                    && x >= region.minX()
                    && x < region.maxX() + 1
                    && z >= region.minZ()
                    && z < region.maxZ() + 1;
            case EventArea.Radius radius -> {
                double dx = x - radius.centerX();
                double dz = z - radius.centerZ();
                // Comparing squared horizontal distances avoids a square root; a radius of 5
                // accepts dx 3, dz 4 because 25 is not more than 25.
                yield radius.dimensionId().equals(dimensionId)
                        && dx * dx + dz * dz <= radius.radius() * radius.radius();
            }
        };
    }

    /**
     * Tick the mob's infection started at and its severity, floored at 0.1 by infectMob.
     */
    private record MobInfection(long startedAtTick, double severity) {
    }

    /**
     * Snapshot returned by status: seeded and transmitted totals for the event plus live counts at
     * the moment of the call.
     */
    public record OutbreakStatus(
            long initialPlayerInfections,
            long initialMobInfections,
            long transmittedInfections,
            long infectedPlayers,
            long infectedMobs,
            long immunePlayers
    ) {
    }

    public record PlayerStatus(
            boolean infectionImmune,
            boolean infected,
            int infectionStage,
            int radiationSicknessStage
    ) {
    }

    /**
     * Counters updated in place by seeding, spread and refreshStatus; status copies them into an
     * OutbreakStatus.
     */
    private static final class MutableOutbreakStatus {
        private long initialPlayerInfections;
        private long initialMobInfections;
        private long transmittedInfections;
        private long infectedPlayers;
        private long infectedMobs;
        private long immunePlayers;
    }
}
