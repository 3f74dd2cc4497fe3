/*
 * Runs the server-side climate simulation at the end of each server tick. It turns temperature
 * readings into player body temperature, status effects and damage, and into water freezing and
 * snow growth or melt. Every updateIntervalTicks it prunes the per-player maps to online players,
 * rebuilds the cached ice heat zones, recomputes each player's environment snapshot, advances the
 * ice and snow trackers and flushes all three stores. Every tick it sweeps a budget of loaded
 * overworld surface columns and applies per-tick hazards from the stored snapshots. Hazards scale
 * with a strength taken from the story arc service when the config requires an active arc. When
 * that strength is zero, water freezing stops and per-tick hazards are cleared. registerCallbacks
 * must run once to hook the tick, respawn and server start and stop events.
 */
package dev.tellenex.climate;

import dev.tellenex.climate.persistence.PlayerClimateEntry;
import dev.tellenex.core.TellenexConfig;
import dev.tellenex.network.ClimateStatePayload;
import dev.tellenex.social.AdminItems;
import dev.tellenex.story.StoryArcService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps per-player timers and collapse anchors keyed by UUID, and clears them on death, on
 * leaving, on server stop and whenever hazards go inactive. All world edits go through the ice and
 * snow trackers so later thaw and melt passes can find them.
 */
public final class ClimateServerIntegration {
    /**
     * Heat source reach in blocks. Each radius is compared against squared distance, so a source
     * acts within a sphere rather than the whole scan cube. The furnace, fire, magma and torch
     * radii are reused as ice heat zone radii.
     */
    private static final int CAMPFIRE_RADIUS = 4;
    private static final int FURNACE_RADIUS = 3;
    private static final int TORCH_RADIUS = 2;
    private static final int FIRE_RADIUS = 3;
    private static final int LAVA_RADIUS = 5;
    private static final int MAGMA_RADIUS = 2;
    /**
     * Half-width of the cube scanned around a player for heat sources: 11 by 11 by 11, or 1331
     * block reads per player per update.
     */
    private static final int PLAYER_HEAT_SCAN_RADIUS = 5;
    /**
     * The ice heat zone scan around each overworld player spans 31 by 17 by 31 blocks, about
     * sixteen thousand positions.
     */
    private static final int ICE_HEAT_SCAN_RADIUS = 15;
    private static final int ICE_HEAT_SCAN_VERTICAL_RADIUS = 8;
    /**
     * Sample and cap counts passed unchanged to the ice tracker's melt routine for each heat zone
     * on every update.
     */
    private static final int HEAT_ZONE_MELT_COLUMN_SAMPLES = 96;
    private static final int HEAT_ZONE_MAXIMUM_MELTED_BLOCKS = 64;
    /**
     * Depths 0 through 3 below the top fluid or motion-blocking block are searched, so four
     * positions per column.
     */
    private static final int WATER_SURFACE_SEARCH_DEPTH = 3;
    private static final int ICE_THAW_CHECKS_PER_UPDATE = 256;
    private static final int SNOW_VALIDATION_CHECKS_PER_UPDATE = 256;
    /**
     * 20 times 60 times 2 gives 2400 ticks, two minutes at twenty ticks per second. During this
     * window after warming, the sweep uses the accelerated column budget.
     */
    private static final int ACCELERATED_SNOW_THAW_TICKS = 20 * 60 * 2;
    private static final int ACCELERATED_SNOW_COLUMNS_PER_TICK = 1024;
    /**
     * Cooling scan half-width. Positions with squared distance above 4 are also skipped, which
     * leaves a sphere of radius 2.
     */
    private static final int PLAYER_COOLING_SCAN_RADIUS = 2;
    /**
     * Period of the repeated collapse overlay message, offset per player by UUID bits.
     */
    private static final int COLLAPSE_MESSAGE_INTERVAL_TICKS = 80;

    private final WorldTemperatureService temperature;
    private final ClimateIceTracker iceTracker;
    private final ClimateSnowTracker snowTracker;
    private final PlayerClimateStateService playerClimate;
    private final BlizzardStateService blizzard;
    private final StoryArcService storyArcs;
    private final TellenexConfig.Climate config;
    private final RandomSource heatMeltRandom = RandomSource.create();
    private final LoadedChunkSurfaceSweep surfaceSweep = new LoadedChunkSurfaceSweep();
    /**
     * Game tick of each player's last damage pulse of each kind. An entry is created when the
     * danger starts, which starts the clock. It is removed once the danger ends, so a new exposure
     * again waits a full interval before the first hit.
     */
    private final Map<UUID, Long> lastColdDamageTicks = new LinkedHashMap<>();
    private final Map<UUID, Long> lastCoolingColdDamageTicks = new LinkedHashMap<>();
    private final Map<UUID, Long> lastHeatDamageTicks = new LinkedHashMap<>();
    private final Map<UUID, Long> lastSandDamageTicks = new LinkedHashMap<>();
    /**
     * Sprint counter per player. Positive values count ticks of sprinting while overheated.
     * Negative values are a forced rest that counts up to zero, and sprinting is blocked until it
     * gets there.
     */
    private final Map<UUID, Integer> heatSprintTicks = new LinkedHashMap<>();
    /**
     * Position and dimension where a collapsed player is held in place each tick.
     */
    private final Map<UUID, CollapseAnchor> collapseAnchors = new LinkedHashMap<>();
    /**
     * Heat zones found at the last update, reused on every tick in between by the water freezing
     * sweep. It is empty while hazards are inactive.
     */
    private List<IceHeatZone> cachedIceHeatZones = List.of();
    /**
     * Result of the previous tick's snow melt comparison, used to spot the moment the world
     * crosses above the melt temperature.
     */
    private boolean wasAboveSnowMeltTemperature;
    /**
     * End tick of the accelerated thaw window. Long.MIN_VALUE means no window is open, because no
     * game tick is below it.
     */
    private long acceleratedSnowThawUntilTick = Long.MIN_VALUE;

    public ClimateServerIntegration(
        WorldTemperatureService temperature,
        ClimateIceTracker iceTracker,
        ClimateSnowTracker snowTracker,
        PlayerClimateStateService playerClimate,
        BlizzardStateService blizzard,
        StoryArcService storyArcs,
        TellenexConfig.Climate config
    ) {
        this.temperature = temperature;
        this.iceTracker = iceTracker;
        this.snowTracker = snowTracker;
        this.playerClimate = playerClimate;
        this.blizzard = blizzard;
        this.storyArcs = storyArcs;
        this.config = config;
    }

    /**
     * Hooks the tick handler, respawn cleanup and server lifecycle. Calling it twice would
     * register every handler twice.
     */
    public void registerCallbacks() {
        ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
        // COPY_FROM with alive false is the respawn after death. Body state, stored snapshot,
        // climate effects, frozen ticks and all timers are reset so the new body starts fresh. A
        // return from the End keeps its state.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            if (!alive) {
                UUID playerId = newPlayer.getUUID();
                playerClimate.resetAfterDeath(playerId);
                temperature.removePlayer(playerId);
                newPlayer.removeEffect(TellenexEffects.WET);
                newPlayer.removeEffect(TellenexEffects.OVERHEATING);
                newPlayer.removeEffect(TellenexEffects.FREEZING);
                newPlayer.removeEffect(TellenexEffects.COOLING);
                newPlayer.setTicksFrozen(0);
                lastColdDamageTicks.remove(playerId);
                lastCoolingColdDamageTicks.remove(playerId);
                lastHeatDamageTicks.remove(playerId);
                lastSandDamageTicks.remove(playerId);
                heatSprintTicks.remove(playerId);
                collapseAnchors.remove(playerId);
            }
        });
        // Trackers attach only once the server has started. The thaw flags reset so a world that
        // is already warm opens an accelerated thaw window on its first tick.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            iceTracker.attach(server);
            snowTracker.attach(server);
            playerClimate.attach(server);
            wasAboveSnowMeltTemperature = false;
            acceleratedSnowThawUntilTick = Long.MIN_VALUE;
        });
        // Everything is detached and cleared on stop, so no tracker, timer, sweep cursor or cached
        // zone carries into the next server run in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            iceTracker.detach();
            snowTracker.detach();
            playerClimate.detach();
            temperature.clear();
            blizzard.clear();
            lastColdDamageTicks.clear();
            lastCoolingColdDamageTicks.clear();
            lastHeatDamageTicks.clear();
            lastSandDamageTicks.clear();
            heatSprintTicks.clear();
            collapseAnchors.clear();
            surfaceSweep.clear();
            cachedIceHeatZones = List.of();
            wasAboveSnowMeltTemperature = false;
            acceleratedSnowThawUntilTick = Long.MIN_VALUE;
        });
    }

    /**
     * Overworld game time is the single clock for update scheduling, damage intervals and particle
     * cadence. Interval work finishes before the surface sweep and per-tick hazards, so those read
     * fresh zones and snapshots on update ticks.
     */
    private void onEndServerTick(MinecraftServer server) {
        long gameTick = server.overworld().getGameTime();
        double hazardStrength = climateHazardStrength();
        boolean hazardsActive = hazardStrength > 0.0;
        // For example, with an interval of 20, this block runs on ticks 0, 20, 40 and so on, and
        // only the code after it runs on the nineteen ticks between.
        if (gameTick % config.updateIntervalTicks() == 0L) {
            Set<UUID> onlinePlayers = server.getPlayerList().getPlayers().stream()
                .map(Entity::getUUID)
                .collect(Collectors.toUnmodifiableSet());
            // Pruning to online players here keeps the UUID maps from growing with players who
            // left without dying.
            temperature.retainPlayers(onlinePlayers);
            lastColdDamageTicks.keySet().retainAll(onlinePlayers);
            lastCoolingColdDamageTicks.keySet().retainAll(onlinePlayers);
            lastHeatDamageTicks.keySet().retainAll(onlinePlayers);
            lastSandDamageTicks.keySet().retainAll(onlinePlayers);
            heatSprintTicks.keySet().retainAll(onlinePlayers);
            collapseAnchors.keySet().retainAll(onlinePlayers);
            // Zones are rebuilt before any player update or freezing sweep, and are dropped
            // entirely while hazards are off, so nothing is kept from melting in that state.
            cachedIceHeatZones = hazardsActive
                ? collectIceHeatZones(server.getPlayerList().getPlayers())
                : List.of();
            for (IceHeatZone zone : cachedIceHeatZones) {
                iceTracker.meltAroundHeatSource(
                    zone,
                    temperature,
                    heatMeltRandom,
                    HEAT_ZONE_MELT_COLUMN_SAMPLES,
                    HEAT_ZONE_MAXIMUM_MELTED_BLOCKS
                );
            }
            // Each player's snapshot and body temperature advance only here, once per interval,
            // while the per-tick hazards below reuse the last snapshot.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                updatePlayerEnvironment(player, gameTick, hazardStrength);
            }
            // The trackers work on bounded budgets per update: 256 ice thaw checks and 256 snow
            // validations. Flushing after them persists the changes made this update.
            surfaceSweep.refresh(server.overworld());
            iceTracker.processThaw(server, temperature, ICE_THAW_CHECKS_PER_UPDATE);
            snowTracker.processValidation(server, SNOW_VALIDATION_CHECKS_PER_UPDATE);
            iceTracker.flush();
            snowTracker.flush();
            playerClimate.flush();
        }
        // The surface sweep runs every tick, independent of the update interval.
        processLoadedChunkSurfaces(server, hazardStrength);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players without a stored snapshot, such as someone who joined since the last update,
            // get no hazards this tick.
            temperature.playerTemperature(player.getUUID()).ifPresent(snapshot -> {
                // Leaving the overworld or hazards dropping to zero strips every climate effect
                // and timer at once, not gradually.
                if (!hazardsActive || !player.level().dimension().equals(Level.OVERWORLD)) {
                    clearInactiveClimateHazards(player);
                    return;
                }
                updateVanillaFreezing(player, snapshot);
                updateColdDamage(player, snapshot, gameTick);
                updateCoolingColdDamage(player, snapshot, gameTick);
                updateHeatDamage(player, snapshot, gameTick);
                updateHotSandDamage(player, snapshot, gameTick);
                updateHeatParticles(player, snapshot, gameTick);
                updateHeatSprint(player, snapshot);
                // Movement pinning comes last so it overrides any sprint state set earlier in the
                // tick.
                updateHeatCollapseMovement(player, gameTick);
            });
        }
    }

    /**
     * Chooses one of three paths. Outside the overworld, the player is treated as sitting in the
     * configured normal environment. With hazards off, the real ambient is recorded but the body
     * drifts to normal. Otherwise the full model runs: heat and cooling sources, wetness, shelter,
     * blizzard chill, sunlight, body temperature, heat stage and collapse. The result is stored as
     * a snapshot, sent to the client and turned into effects.
     */
    private void updatePlayerEnvironment(ServerPlayer player, long gameTick, double hazardStrength) {
        ServerLevel level = player.level();
        if (!level.dimension().equals(Level.OVERWORLD)) {
            updateSafePlayerEnvironment(
                player,
                gameTick,
                config.normalEnvironmentCelsius(),
                config.normalEnvironmentCelsius(),
                armorWarmth(player),
                HeatSource.NONE
            );
            return;
        }
        BlockPos position = player.blockPosition();
        double ambient = temperature.ambientTemperatureCelsius(level, position);
        // The effective ambient blends the real ambient with the normal environment by hazard
        // strength. Every later hazard calculation uses hazardAmbient, while the raw value is kept
        // for the snapshot.
        double hazardAmbient = ClimateHazardModel.effectiveAmbientCelsius(
            ambient,
            config.normalEnvironmentCelsius(),
            hazardStrength
        );
        double armorWarmth = armorWarmth(player);
        HeatSource heatSource = strongestHeatSource(level, position, ambient);
        if (hazardStrength <= 0.0) {
            updateSafePlayerEnvironment(player, gameTick, ambient, hazardAmbient, armorWarmth, heatSource);
            return;
        }
        CoolingSource coolingSource = strongestCoolingSource(level, position, player.isInWater());
        PlayerClimateEntry previousState = playerClimate.state(player.getUUID());
        // Cold water counts only when the effective ambient is below zero, so swimming in warm
        // climates does not start the wet counter this way.
        boolean immersedInColdWater = hazardAmbient < 0.0 && player.isInWater();
        int wetTicks = PlayerThermalModel.nextWetTicks(
            previousState.wetTicks(),
            immersedInColdWater,
            heatSource.warmthCelsius(),
            config
        );
        boolean wet = wetTicks > 0;
        ExposureProtection protection = exposureProtection(level, position);
        boolean sheltered = protection.sheltered();
        // Blizzard intensity is scaled by hazard strength. Exposure depends on shelter and depth,
        // so a roof or being underground reduces the storm's extra chill.
        double blizzardIntensity = blizzard.intensity() * hazardStrength;
        double blizzardExposure = BlizzardModel.exposure(sheltered, protection.underground());
        double stormChill = BlizzardModel.extraChillCelsius(blizzardIntensity, blizzardExposure);
        double windChill = PlayerThermalModel.windChillCelsius(hazardAmbient, sheltered, config) + stormChill;
        // Perceived temperature subtracts both storm chill and the strongest nearby cooling source
        // after the base model runs. Wind chill adds storm chill separately, for display in the
        // snapshot only.
        double perceived = PlayerThermalModel.exposedPerceivedCelsius(
            hazardAmbient,
            armorWarmth,
            heatSource.warmthCelsius(),
            sheltered,
            wet,
            config
        ) - stormChill - coolingSource.coolingCelsius();
        // Direct sun needs open sky above the head, no rain at the position and the player out of
        // water.
        boolean directSunlight = HeatExposureModel.isDirectSunlight(
            level.getOverworldClockTime(),
            !player.isInWater()
                && level.dimension().equals(Level.OVERWORLD)
                && level.canSeeSky(position.above()),
            level.isRainingAt(position)
        );
        double targetBody = HeatExposureModel.sunAdjustedTargetBodyCelsius(
            PlayerThermalModel.targetBodyCelsius(perceived, config),
            config.normalBodyCelsius(),
            directSunlight
        );
        targetBody = HeatExposureModel.limitCoolingToNormalInWarmClimate(
            targetBody,
            config.normalBodyCelsius(),
            hazardAmbient,
            coolingSource.coolingCelsius()
        );
        // The COOLING effect caps both the target and the resulting body at normal body
        // temperature, so it blocks overheating but not cold.
        boolean coolingEffect = player.hasEffect(TellenexEffects.COOLING);
        if (coolingEffect) {
            targetBody = Math.min(targetBody, config.normalBodyCelsius());
        }
        double body = PlayerThermalModel.nextBodyCelsius(previousState.bodyCelsius(), targetBody, wet, config);
        if (coolingEffect) {
            body = Math.min(body, config.normalBodyCelsius());
        }
        int heatStage = HeatExposureModel.stage(body);
        int severeHeatTicks = HeatCollapseModel.nextSevereHeatTicks(
            previousState.severeHeatTicks(),
            heatStage,
            config.updateIntervalTicks()
        );
        // Once collapsed, a player stays collapsed until a recovery condition below clears it. The
        // threshold comes from the UUID's low bits, so players reach collapse after differing
        // amounts of severe heat.
        boolean heatCollapsed = previousState.heatCollapsed()
            || severeHeatTicks >= HeatCollapseModel.collapseThresholdTicks(player.getUUID().getLeastSignificantBits());
        // Cooling, a body cool enough to recover, creative and spectator all reset the severe-heat
        // counter as well, so a later collapse needs the full threshold again.
        if (coolingEffect
            || HeatCollapseModel.shouldRecover(body)
            || player.isCreative()
            || player.isSpectator()) {
            severeHeatTicks = 0;
            heatCollapsed = false;
        }
        // Hot sand needs all three conditions: direct sun, any heat stage above zero, and a sand
        // block under the feet.
        boolean hotSand = directSunlight
            && heatStage > 0
            && player.getBlockStateOn().is(BlockTags.SAND);
        // State is stored before the collapse transition so the transition compares against the
        // previous update's flag.
        playerClimate.update(player.getUUID(), body, wetTicks, severeHeatTicks, heatCollapsed);
        updateHeatCollapseTransition(player, previousState.heatCollapsed(), heatCollapsed);
        PlayerTemperatureSnapshot snapshot = new PlayerTemperatureSnapshot(
            ambient,
            hazardAmbient,
            hazardStrength,
            armorWarmth,
            heatSource.warmthCelsius(),
            heatSource.id(),
            perceived,
            body,
            targetBody,
            wetTicks,
            sheltered,
            protection.underground(),
            windChill,
            blizzardIntensity,
            blizzardExposure,
            directSunlight,
            hotSand,
            gameTick
        );
        temperature.updatePlayer(player.getUUID(), snapshot);
        // The payload goes only to clients that registered the climate channel; clients without it
        // still get the server-side effects.
        if (ServerPlayNetworking.canSend(player, ClimateStatePayload.TYPE)) {
            ServerPlayNetworking.send(player, ClimateStatePayload.from(
                temperature.globalTemperatureCelsius(),
                snapshot,
                config
            ));
        }
        // Spectators skip all status effects, but their body state and snapshot are still updated
        // above.
        if (!player.isSpectator()) {
            boolean leatherProtected = leatherSuppressesMildCold(player, snapshot);
            updateColdSlowness(player, snapshot, leatherProtected);
            updateEnvironmentalEffects(player, snapshot, leatherProtected);
            updateHeatSymptoms(player, snapshot, gameTick);
        }
    }

    /**
     * Without the arc requirement, hazards always run at full strength 1.0.
     */
    private double climateHazardStrength() {
        return config.hazardsRequireActiveArc() ? storyArcs.climateHazardStrength() : 1.0;
    }

    /**
     * Relaxes body temperature toward normal with wetness, severe heat and collapse all zeroed. If
     * the player was collapsed, the transition stands them up and sends the recovered message. The
     * snapshot reports perceived equal to ambient with no chill, sun or sand, and then every
     * active hazard effect is cleared.
     */
    private void updateSafePlayerEnvironment(
        ServerPlayer player,
        long gameTick,
        double ambient,
        double hazardAmbient,
        double armorWarmth,
        HeatSource heatSource
    ) {
        PlayerClimateEntry previousState = playerClimate.state(player.getUUID());
        double body = PlayerThermalModel.nextBodyCelsius(
            previousState.bodyCelsius(),
            config.normalBodyCelsius(),
            false,
            config
        );
        playerClimate.update(player.getUUID(), body, 0, 0, false);
        updateHeatCollapseTransition(player, previousState.heatCollapsed(), false);
        ExposureProtection protection = exposureProtection(player.level(), player.blockPosition());
        PlayerTemperatureSnapshot snapshot = new PlayerTemperatureSnapshot(
            ambient,
            hazardAmbient,
            0.0,
            armorWarmth,
            heatSource.warmthCelsius(),
            heatSource.id(),
            ambient,
            body,
            config.normalBodyCelsius(),
            0,
            protection.sheltered(),
            protection.underground(),
            0.0,
            0.0,
            0.0,
            false,
            false,
            gameTick
        );
        temperature.updatePlayer(player.getUUID(), snapshot);
        if (ServerPlayNetworking.canSend(player, ClimateStatePayload.TYPE)) {
            ServerPlayNetworking.send(player, ClimateStatePayload.from(
                temperature.globalTemperatureCelsius(),
                snapshot,
                config
            ));
        }
        clearInactiveClimateHazards(player);
    }

    /**
     * COOLING is left in place here. It is only removed by the death reset.
     */
    private void clearInactiveClimateHazards(ServerPlayer player) {
        UUID playerId = player.getUUID();
        player.removeEffect(TellenexEffects.WET);
        player.removeEffect(TellenexEffects.FREEZING);
        clearHeatSymptoms(player);
        removeTellenexSlowness(player);
        player.setTicksFrozen(0);
        lastColdDamageTicks.remove(playerId);
        lastCoolingColdDamageTicks.remove(playerId);
        lastHeatDamageTicks.remove(playerId);
        lastSandDamageTicks.remove(playerId);
        heatSprintTicks.remove(playerId);
        // The pose is reset only when an anchor existed, so a player sitting for another reason is
        // left alone.
        if (collapseAnchors.remove(playerId) != null && player.hasPose(Pose.SITTING)) {
            player.setPose(Pose.STANDING);
        }
    }

    /**
     * Runs once per update. Effect durations of 40 ticks outlast short intervals, so symptoms stay
     * continuous while the stage holds. When the stage drops to zero, the effects are removed
     * rather than left to expire.
     */
    private void updateHeatSymptoms(ServerPlayer player, PlayerTemperatureSnapshot snapshot, long gameTick) {
        if (player.isCreative() || player.isSpectator() || player.hasEffect(TellenexEffects.COOLING)) {
            clearHeatSymptoms(player);
            return;
        }
        int stage = HeatExposureModel.stage(snapshot.bodyCelsius());
        if (stage == 0) {
            clearHeatSymptoms(player);
            return;
        }
        // Amplifier is stage minus one, so stage 1 gives level I. The last argument shows only the
        // OVERHEATING icon, while mining fatigue stays hidden.
        player.addEffect(new MobEffectInstance(
            TellenexEffects.OVERHEATING,
            40,
            stage - 1,
            false,
            false,
            true
        ));
        player.addEffect(new MobEffectInstance(
            MobEffects.MINING_FATIGUE,
            40,
            stage - 1,
            false,
            false,
            false
        ));
        player.causeFoodExhaustion(HeatExposureModel.extraExhaustionPerSecond(stage));
        long playerSeed = player.getUUID().getLeastSignificantBits();
        if (stage >= 2 && HeatExposureModel.periodicPulse(gameTick, playerSeed, stage == 2 ? 300 : 200)) {
            player.addEffect(new MobEffectInstance(
                MobEffects.WEAKNESS,
                stage == 2 ? 100 : 140,
                stage - 2,
                false,
                false,
                false
            ));
        }
        if (stage >= 3 && HeatExposureModel.periodicPulse(gameTick, playerSeed * 31L, 300)) {
            player.addEffect(new MobEffectInstance(
                MobEffects.NAUSEA,
                80,
                0,
                false,
                false,
                false
            ));
        }
        if (stage >= 3 && HeatExposureModel.periodicPulse(gameTick, playerSeed * 17L, 400)) {
            player.addEffect(new MobEffectInstance(
                MobEffects.BLINDNESS,
                30,
                0,
                false,
                false,
                false
            ));
        }
    }

    /**
     * Runs every tick from stage 2 upward. Each sprinting tick adds one and each idle tick removes
     * two. Reaching the stage's sprint limit stops the sprint, adds weakness and sets a 60-tick
     * rest. For example, after 30 sprinting ticks, 15 idle ticks bring the counter back to 0.
     */
    private void updateHeatSprint(ServerPlayer player, PlayerTemperatureSnapshot snapshot) {
        UUID playerId = player.getUUID();
        int stage = HeatExposureModel.stage(snapshot.bodyCelsius());
        if (player.isCreative() || player.isSpectator() || stage < 2) {
            heatSprintTicks.remove(playerId);
            return;
        }
        int ticks = heatSprintTicks.getOrDefault(playerId, 0);
        // During the rest, the counter climbs from -60 toward 0 and any sprint is cancelled each
        // tick.
        if (ticks < 0) {
            if (player.isSprinting()) {
                player.setSprinting(false);
            }
            heatSprintTicks.put(playerId, ticks + 1);
            return;
        }
        if (!player.isSprinting()) {
            heatSprintTicks.put(playerId, Math.max(0, ticks - 2));
            return;
        }
        ticks += 1;
        if (ticks >= HeatExposureModel.maximumSprintTicks(stage)) {
            player.setSprinting(false);
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false, false));
            heatSprintTicks.put(playerId, -60);
        } else {
            heatSprintTicks.put(playerId, ticks);
        }
    }

    /**
     * Mining fatigue is removed only if it looks like the one applied here: at most 45 ticks left
     * and amplifier at most 2. Longer or stronger fatigue from other sources survives.
     */
    private static void clearHeatSymptoms(ServerPlayer player) {
        player.removeEffect(TellenexEffects.OVERHEATING);
        MobEffectInstance fatigue = player.getEffect(MobEffects.MINING_FATIGUE);
        if (fatigue != null && fatigue.getDuration() <= 45 && fatigue.getAmplifier() <= 2) {
            player.removeEffect(MobEffects.MINING_FATIGUE);
        }
    }

    /**
     * Each armor slot adds one value. Leather is checked before the generic armor tag, so leather
     * pieces get their own configured warmth. Stockings in the legs slot add a fixed 1.5 ahead of
     * leather. An empty slot adds nothing.
     */
    private double armorWarmth(ServerPlayer player) {
        TellenexConfig.ArmorWarmth armor = config.armorWarmth();
        double warmth = 0.0;
        if (player.getItemBySlot(EquipmentSlot.HEAD).is(Items.LEATHER_HELMET)) {
            warmth += armor.leatherHelmetCelsius();
        } else if (player.getItemBySlot(EquipmentSlot.HEAD).is(ItemTags.HEAD_ARMOR)) {
            warmth += armor.helmetCelsius();
        }
        if (player.getItemBySlot(EquipmentSlot.CHEST).is(Items.LEATHER_CHESTPLATE)) {
            warmth += armor.leatherChestplateCelsius();
        } else if (player.getItemBySlot(EquipmentSlot.CHEST).is(ItemTags.CHEST_ARMOR)) {
            warmth += armor.chestplateCelsius();
        }
        if (player.getItemBySlot(EquipmentSlot.LEGS).is(AdminItems.STOCKINGS)) {
            warmth += 1.5;
        } else if (player.getItemBySlot(EquipmentSlot.LEGS).is(Items.LEATHER_LEGGINGS)) {
            warmth += armor.leatherLeggingsCelsius();
        } else if (player.getItemBySlot(EquipmentSlot.LEGS).is(ItemTags.LEG_ARMOR)) {
            warmth += armor.leggingsCelsius();
        }
        if (player.getItemBySlot(EquipmentSlot.FEET).is(Items.LEATHER_BOOTS)) {
            warmth += armor.leatherBootsCelsius();
        } else if (player.getItemBySlot(EquipmentSlot.FEET).is(ItemTags.FOOT_ARMOR)) {
            warmth += armor.bootsCelsius();
        }
        return warmth;
    }

    /**
     * All four slots must hold leather. Stockings do not count, so they give warmth but never the
     * full-leather cold suppression.
     */
    private static boolean hasFullLeatherArmor(ServerPlayer player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(Items.LEATHER_HELMET)
            && player.getItemBySlot(EquipmentSlot.CHEST).is(Items.LEATHER_CHESTPLATE)
            && player.getItemBySlot(EquipmentSlot.LEGS).is(Items.LEATHER_LEGGINGS)
            && player.getItemBySlot(EquipmentSlot.FEET).is(Items.LEATHER_BOOTS);
    }

    /**
     * Reads every loaded block in the cube and lets the else-if chain pick at most one candidate
     * per block, each within its own radius. For example, a campfire at offset (3, 0, 2) has
     * squared distance 13, within 16, so it counts. Lava at (5, 1, 0) has squared distance 26,
     * above 25, so it is skipped. Ties keep the first source found.
     */
    private static HeatSource strongestHeatSource(ServerLevel level, BlockPos center, double ambientCelsius) {
        HeatSource strongest = HeatSource.NONE;
        for (BlockPos position : BlockPos.betweenClosed(
            center.offset(-PLAYER_HEAT_SCAN_RADIUS, -PLAYER_HEAT_SCAN_RADIUS, -PLAYER_HEAT_SCAN_RADIUS),
            center.offset(PLAYER_HEAT_SCAN_RADIUS, PLAYER_HEAT_SCAN_RADIUS, PLAYER_HEAT_SCAN_RADIUS)
        )) {
            if (!level.isLoaded(position)) {
                continue;
            }
            BlockState state = level.getBlockState(position);
            int distanceSquared = distanceSquared(center, position);
            HeatSource candidate = HeatSource.NONE;
            if (distanceSquared <= CAMPFIRE_RADIUS * CAMPFIRE_RADIUS && CampfireBlock.isLitCampfire(state)) {
                candidate = state.is(Blocks.SOUL_CAMPFIRE)
                    ? new HeatSource("soul_campfire", TemperatureModel.SOUL_CAMPFIRE_WARMTH)
                    : new HeatSource("campfire", TemperatureModel.CAMPFIRE_WARMTH);
            } else if (distanceSquared <= FURNACE_RADIUS * FURNACE_RADIUS && isLitFurnace(state)) {
                candidate = new HeatSource("furnace", TemperatureModel.LIT_FURNACE_WARMTH);
            } else if (distanceSquared <= LAVA_RADIUS * LAVA_RADIUS && state.is(Blocks.LAVA)) {
                candidate = new HeatSource("lava", TemperatureModel.LAVA_WARMTH);
            } else if (distanceSquared <= FIRE_RADIUS * FIRE_RADIUS && state.is(Blocks.FIRE)) {
                candidate = new HeatSource("fire", TemperatureModel.FIRE_WARMTH);
            } else if (distanceSquared <= FIRE_RADIUS * FIRE_RADIUS && state.is(Blocks.SOUL_FIRE)) {
                candidate = new HeatSource("soul_fire", TemperatureModel.SOUL_FIRE_WARMTH);
            } else if (distanceSquared <= MAGMA_RADIUS * MAGMA_RADIUS && state.is(Blocks.MAGMA_BLOCK)) {
                candidate = new HeatSource("magma", TemperatureModel.MAGMA_WARMTH);
            } else if (ambientCelsius >= TemperatureModel.TORCH_MINIMUM_AMBIENT_CELSIUS && distanceSquared <= TORCH_RADIUS * TORCH_RADIUS) {
                if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)) {
                    candidate = new HeatSource("torch", TemperatureModel.TORCH_WARMTH);
                } else if (state.is(Blocks.SOUL_TORCH) || state.is(Blocks.SOUL_WALL_TORCH)) {
                    candidate = new HeatSource("soul_torch", TemperatureModel.SOUL_TORCH_WARMTH);
                }
            }
            // NONE has zero warmth, so only a candidate with positive warmth can replace it.
            if (candidate.warmthCelsius() > strongest.warmthCelsius()) {
                strongest = candidate;
            }
        }
        return strongest;
    }

    private static CoolingSource strongestCoolingSource(
        ServerLevel level,
        BlockPos center,
        boolean immersedInWater
    ) {
        // Standing in water returns water cooling at once and skips the block scan.
        if (immersedInWater) {
            return new CoolingSource("water", HeatExposureModel.WATER_COOLING_CELSIUS);
        }
        CoolingSource strongest = CoolingSource.NONE;
        for (BlockPos position : BlockPos.betweenClosed(
            center.offset(-PLAYER_COOLING_SCAN_RADIUS, -PLAYER_COOLING_SCAN_RADIUS, -PLAYER_COOLING_SCAN_RADIUS),
            center.offset(PLAYER_COOLING_SCAN_RADIUS, PLAYER_COOLING_SCAN_RADIUS, PLAYER_COOLING_SCAN_RADIUS)
        )) {
            if (!level.isLoaded(position) || distanceSquared(center, position) > 4) {
                continue;
            }
            BlockState state = level.getBlockState(position);
            CoolingSource candidate = CoolingSource.NONE;
            // The ICE block tag also covers packed and blue ice, so the stronger specific blocks
            // are checked first.
            if (state.is(Blocks.BLUE_ICE)) {
                candidate = new CoolingSource("blue_ice", HeatExposureModel.BLUE_ICE_COOLING_CELSIUS);
            } else if (state.is(Blocks.PACKED_ICE)) {
                candidate = new CoolingSource("packed_ice", HeatExposureModel.PACKED_ICE_COOLING_CELSIUS);
            } else if (state.is(BlockTags.ICE)) {
                candidate = new CoolingSource("ice", HeatExposureModel.ICE_COOLING_CELSIUS);
            }
            if (candidate.coolingCelsius() > strongest.coolingCelsius()) {
                strongest = candidate;
            }
        }
        return strongest;
    }

    /**
     * The block check comes first because reading LIT on a block without that property throws.
     */
    private static boolean isLitFurnace(BlockState state) {
        return (state.is(Blocks.FURNACE)
            || state.is(Blocks.SMOKER)
            || state.is(Blocks.BLAST_FURNACE))
            && state.getValue(AbstractFurnaceBlock.LIT);
    }

    private static int distanceSquared(BlockPos first, BlockPos second) {
        int x = first.getX() - second.getX();
        int y = first.getY() - second.getY();
        int z = first.getZ() - second.getZ();
        return x * x + y * y + z * z;
    }

    /**
     * Runs every tick and drives the vanilla frozen-ticks counter as a visual. Outside powder snow
     * the counter stops one short of the required count, and it falls back by a warmth-dependent
     * amount when there is no cold.
     */
    private void updateVanillaFreezing(ServerPlayer player, PlayerTemperatureSnapshot snapshot) {
        if (player.isSpectator()) {
            return;
        }
        int frozenTicks = player.getTicksFrozen();
        if (leatherSuppressesMildCold(player, snapshot)) {
            player.setTicksFrozen(0);
            return;
        }
        double bodyDeficit = snapshot.bodyCelsius() - config.normalBodyCelsius();
        double effectiveBlizzard = BlizzardModel.effectiveIntensity(
            snapshot.blizzardIntensity(),
            snapshot.blizzardExposure()
        );
        // The colder of the body deficit and the blizzard term wins. For example, a body 1 degree
        // below normal with effective blizzard 0.5 gives min(-1, -3), which is -3.
        double visualCold = Math.min(bodyDeficit, -6.0 * effectiveBlizzard);
        if (visualCold < 0.0) {
            int addedTicks = TemperatureModel.freezeTicksAddedPerTick(visualCold);
            int maximumFrozenTicks = player.isInPowderSnow
                ? player.getTicksRequiredToFreeze()
                : player.getTicksRequiredToFreeze() - 1;
            player.setTicksFrozen(Math.min(maximumFrozenTicks, frozenTicks + addedTicks));
            return;
        }
        int removedTicks = TemperatureModel.freezeTicksRemovedPerTick(
            snapshot.hazardAmbientCelsius(),
            snapshot.heatSourceWarmthCelsius()
        );
        player.setTicksFrozen(Math.max(0, frozenTicks - removedTicks));
    }

    private void updateColdSlowness(
        ServerPlayer player,
        PlayerTemperatureSnapshot snapshot,
        boolean leatherProtected
    ) {
        if (player.isCreative()
            || player.isSpectator()
            || leatherProtected
            || snapshot.bodyCelsius() > config.coldDamageStartBodyCelsius()) {
            removeTellenexSlowness(player);
            return;
        }
        int amplifier = snapshot.bodyCelsius() <= config.normalBodyCelsius() - 6.0 ? 1 : 0;
        player.addEffect(new MobEffectInstance(
            MobEffects.SLOWNESS,
            30,
            amplifier,
            false,
            false,
            true
        ));
    }

    private void updateEnvironmentalEffects(
        ServerPlayer player,
        PlayerTemperatureSnapshot snapshot,
        boolean leatherProtected
    ) {
        double effectiveBlizzard = BlizzardModel.effectiveIntensity(
            snapshot.blizzardIntensity(),
            snapshot.blizzardExposure()
        );
        // For example, with normal 37.0: a body at 36.5 and no blizzard gets no freezing. A body
        // at 33.5 gets amplifier 1, and a body at 31.0 gets amplifier 2. A blizzard at 0.70 or
        // more lifts amplifier 0 to 1 even while the body is warm.
        if (!leatherProtected
            && (snapshot.bodyCelsius() < config.normalBodyCelsius() - 1.0
                || effectiveBlizzard >= 0.25)) {
            int amplifier = snapshot.bodyCelsius() <= config.normalBodyCelsius() - 6.0
                ? 2
                : snapshot.bodyCelsius() <= config.normalBodyCelsius() - 3.0 || effectiveBlizzard >= 0.70
                    ? 1
                    : 0;
            player.addEffect(new MobEffectInstance(
                TellenexEffects.FREEZING,
                40,
                amplifier,
                false,
                false,
                true
            ));
        } else {
            player.removeEffect(TellenexEffects.FREEZING);
        }
        // The wet effect is synchronised on every update, whether or not the player is cold.
        synchronizeWetEffect(player, snapshot.wetTicks());
    }

    /**
     * Slowness is removed only if it matches what updateColdSlowness applies: at most 35 ticks and
     * amplifier at most 1. Stronger or longer slowness is kept.
     */
    private static void removeTellenexSlowness(ServerPlayer player) {
        MobEffectInstance slowness = player.getEffect(MobEffects.SLOWNESS);
        if (slowness != null && slowness.getDuration() <= 35 && slowness.getAmplifier() <= 1) {
            player.removeEffect(MobEffects.SLOWNESS);
        }
    }

    /**
     * Recomputed each tick for the vanilla freezing counter, and once per update for slowness and
     * freezing effects.
     */
    private boolean leatherSuppressesMildCold(
        ServerPlayer player,
        PlayerTemperatureSnapshot snapshot
    ) {
        return BlizzardModel.leatherSuppressesMildCold(
            hasFullLeatherArmor(player),
            snapshot.hazardAmbientCelsius(),
            snapshot.bodyCelsius(),
            config.coldDamageStartBodyCelsius(),
            BlizzardModel.effectiveIntensity(snapshot.blizzardIntensity(), snapshot.blizzardExposure())
        );
    }

    /**
     * The effect is reapplied only when its remaining duration drifts more than 25 ticks from the
     * wet counter. For example, 100 remaining against 120 wet ticks leaves it alone, while 90
     * against 120 replaces it.
     */
    private static void synchronizeWetEffect(ServerPlayer player, int wetTicks) {
        MobEffectInstance current = player.getEffect(TellenexEffects.WET);
        if (wetTicks == 0) {
            if (current != null) {
                player.removeEffect(TellenexEffects.WET);
            }
            return;
        }
        if (current == null || Math.abs(current.getDuration() - wetTicks) > 25) {
            player.removeEffect(TellenexEffects.WET);
            player.addEffect(new MobEffectInstance(
                TellenexEffects.WET,
                wetTicks,
                0,
                false,
                false,
                false
            ));
        }
    }

    /**
     * The first tick in danger records the current tick, so the first hit lands one full interval
     * later. Later hits come every interval, which depends on body temperature. Powder snow is
     * excluded from this damage. Immersion in sub-zero water doubles each hit to 2.
     */
    private void updateColdDamage(
        ServerPlayer player,
        PlayerTemperatureSnapshot snapshot,
        long gameTick
    ) {
        UUID playerId = player.getUUID();
        if (player.isCreative()
            || player.isSpectator()
            || player.isInPowderSnow
            || snapshot.bodyCelsius() > config.coldDamageStartBodyCelsius()) {
            lastColdDamageTicks.remove(playerId);
            return;
        }
        long lastDamageTick = lastColdDamageTicks.computeIfAbsent(playerId, ignored -> gameTick);
        int intervalTicks = PlayerThermalModel.coldDamageIntervalTicks(snapshot.bodyCelsius(), config);
        if (gameTick - lastDamageTick < intervalTicks) {
            return;
        }
        float damage = snapshot.hazardAmbientCelsius() < 0.0 && player.isInWater() ? 2.0F : 1.0F;
        player.hurtServer(player.level(), player.level().damageSources().freeze(), damage);
        lastColdDamageTicks.put(playerId, gameTick);
    }

    /**
     * This damage follows perceived temperature while COOLING is active, independent of body
     * temperature. Both the interval and the hit size come from that perceived value, with the hit
     * size also depending on water.
     */
    private void updateCoolingColdDamage(
        ServerPlayer player,
        PlayerTemperatureSnapshot snapshot,
        long gameTick
    ) {
        UUID playerId = player.getUUID();
        if (player.isCreative()
            || player.isSpectator()
            || !player.hasEffect(TellenexEffects.COOLING)
            || !CoolingEffectModel.dangerousCold(snapshot.perceivedCelsius())) {
            lastCoolingColdDamageTicks.remove(playerId);
            return;
        }
        long lastDamageTick = lastCoolingColdDamageTicks.computeIfAbsent(playerId, ignored -> gameTick);
        int intervalTicks = CoolingEffectModel.damageIntervalTicks(snapshot.perceivedCelsius());
        if (gameTick - lastDamageTick < intervalTicks) {
            return;
        }
        float damage = CoolingEffectModel.damagePerPulse(
            snapshot.perceivedCelsius(),
            player.isInWater()
        );
        player.hurtServer(player.level(), player.level().damageSources().freeze(), damage);
        lastCoolingColdDamageTicks.put(playerId, gameTick);
    }

    /**
     * Fire-type damage of 1 per interval once the body reaches the heat damage threshold. COOLING
     * stops it immediately.
     */
    private void updateHeatDamage(
        ServerPlayer player,
        PlayerTemperatureSnapshot snapshot,
        long gameTick
    ) {
        UUID playerId = player.getUUID();
        if (player.isCreative()
            || player.isSpectator()
            || player.hasEffect(TellenexEffects.COOLING)
            || snapshot.bodyCelsius() < TemperatureModel.HEAT_DAMAGE_START_BODY_CELSIUS) {
            lastHeatDamageTicks.remove(playerId);
            return;
        }
        long lastDamageTick = lastHeatDamageTicks.computeIfAbsent(playerId, ignored -> gameTick);
        int intervalTicks = TemperatureModel.heatDamageIntervalTicks(snapshot.bodyCelsius());
        if (gameTick - lastDamageTick < intervalTicks) {
            return;
        }
        player.hurtServer(player.level(), player.level().damageSources().onFire(), 1.0F);
        lastHeatDamageTicks.put(playerId, gameTick);
    }

    /**
     * The interval shrinks or grows with heat stage. The hotSand flag is refreshed only on
     * updates, so stepping off sand stops this damage at the next update.
     */
    private void updateHotSandDamage(
        ServerPlayer player,
        PlayerTemperatureSnapshot snapshot,
        long gameTick
    ) {
        UUID playerId = player.getUUID();
        int stage = HeatExposureModel.stage(snapshot.bodyCelsius());
        if (player.isCreative()
            || player.isSpectator()
            || player.hasEffect(TellenexEffects.COOLING)
            || !snapshot.hotSand()
            || stage == 0) {
            lastSandDamageTicks.remove(playerId);
            return;
        }
        long lastDamageTick = lastSandDamageTicks.computeIfAbsent(playerId, ignored -> gameTick);
        if (gameTick - lastDamageTick < HeatExposureModel.hotSandDamageIntervalTicks(stage)) {
            return;
        }
        player.hurtServer(player.level(), player.level().damageSources().onFire(), 1.0F);
        lastSandDamageTicks.put(playerId, gameTick);
    }

    private void updateHeatParticles(
        ServerPlayer player,
        PlayerTemperatureSnapshot snapshot,
        long gameTick
    ) {
        // Called every tick but gated by modulo: two smoke particles every 10 ticks and one small
        // flame every 20, both centred on the player.
        if (player.isSpectator() || !HeatExposureModel.shouldSpawnHeatParticles(
            snapshot.hazardAmbientCelsius(),
            player.isInWater(),
            config.heatParticleStartCelsius()
        )) {
            return;
        }
        ServerLevel level = player.level();
        if (gameTick % 10L == 0L) {
            level.sendParticles(
                ParticleTypes.WHITE_SMOKE,
                player.getX(),
                player.getY() + 0.65,
                player.getZ(),
                2,
                0.32,
                0.35,
                0.32,
                0.012
            );
        }
        if (gameTick % 20L == 0L) {
            level.sendParticles(
                ParticleTypes.SMALL_FLAME,
                player.getX(),
                player.getY() + 0.25,
                player.getZ(),
                1,
                0.28,
                0.18,
                0.28,
                0.006
            );
        }
    }

    /**
     * Acts only on a change of state. Entering collapse anchors the player at their current
     * position, zeroes motion and sits them down. Leaving collapse drops the anchor and stands
     * them up.
     */
    private void updateHeatCollapseTransition(
        ServerPlayer player,
        boolean previouslyCollapsed,
        boolean collapsed
    ) {
        if (previouslyCollapsed == collapsed) {
            return;
        }
        if (collapsed) {
            collapseAnchors.put(player.getUUID(), CollapseAnchor.at(player));
            player.setDeltaMovement(Vec3.ZERO);
            player.setPose(Pose.SITTING);
            player.sendOverlayMessage(Component.translatable("message.tellenex.heat_collapse")
                .withStyle(ChatFormatting.DARK_RED));
        } else {
            collapseAnchors.remove(player.getUUID());
            if (player.hasPose(Pose.SITTING)) {
                player.setPose(Pose.STANDING);
            }
            player.sendOverlayMessage(Component.translatable("message.tellenex.heat_recovered")
                .withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Runs every tick while collapsed. It cancels motion and sprint, and teleports the player back
     * whenever they drift more than 0.01 blocks, the square root of 0.0001, from the anchor.
     */
    private void updateHeatCollapseMovement(ServerPlayer player, long gameTick) {
        PlayerClimateEntry state = playerClimate.state(player.getUUID());
        if (!state.heatCollapsed()
            || player.isCreative()
            || player.isSpectator()
            || !player.isAlive()) {
            // A collapse lifted elsewhere (an ice pack, an admin reset) stands the anchored player up.
            if (collapseAnchors.remove(player.getUUID()) != null && player.hasPose(Pose.SITTING)) {
                player.setPose(Pose.STANDING);
            }
            return;
        }
        // A missing anchor, or one from another dimension, is replaced by the current position, so
        // a collapsed player moved across dimensions is pinned where they arrive.
        CollapseAnchor anchor = collapseAnchors.compute(player.getUUID(), (playerId, existing) -> {
            if (existing != null && existing.dimensionId().equals(dimensionId(player.level()))) {
                return existing;
            }
            return CollapseAnchor.at(player);
        });
        player.setDeltaMovement(Vec3.ZERO);
        player.setSprinting(false);
        if (player.position().distanceToSqr(anchor.position()) > 0.0001) {
            player.teleportTo(anchor.position().x, anchor.position().y, anchor.position().z);
        }
        player.setPose(Pose.SITTING);
        // floorMod keeps the result non-negative even when the UUID bits are negative, so each
        // player sees the message every 80 ticks at their own phase.
        if (Math.floorMod(
            gameTick + player.getUUID().getLeastSignificantBits(),
            COLLAPSE_MESSAGE_INTERVAL_TICKS
        ) == 0L) {
            player.sendOverlayMessage(Component.translatable("message.tellenex.heat_collapse")
                .withStyle(ChatFormatting.DARK_RED));
        }
    }

    /**
     * Moves through loaded overworld columns each tick. Water freezing runs only while hazards are
     * active. Snow growth and melt always run, with blizzard and snowy-biome effects zeroed when
     * hazards are off.
     */
    private void processLoadedChunkSurfaces(MinecraftServer server, double hazardStrength) {
        ServerLevel level = server.overworld();
        long gameTick = level.getGameTime();
        boolean hazardsActive = hazardStrength > 0.0;
        double effectiveGlobal = ClimateHazardModel.effectiveAmbientCelsius(
            temperature.globalTemperatureCelsius(),
            config.normalEnvironmentCelsius(),
            hazardStrength
        );
        boolean aboveSnowMeltTemperature = effectiveGlobal > config.snowMeltCelsius();
        // Only the rising edge opens a window; staying warm keeps the existing end tick. Dropping
        // to or below the melt point closes the window.
        if (aboveSnowMeltTemperature && !wasAboveSnowMeltTemperature) {
            acceleratedSnowThawUntilTick = gameTick + ACCELERATED_SNOW_THAW_TICKS;
        } else if (!aboveSnowMeltTemperature) {
            acceleratedSnowThawUntilTick = Long.MIN_VALUE;
        }
        wasAboveSnowMeltTemperature = aboveSnowMeltTemperature;

        int playerCount = server.getPlayerList().getPlayerCount();
        // Ceiling division spreads the per-player column request over the interval, then it is
        // clamped to 16 through 128. For example, with 64 columns per player, 3 players and
        // interval 20: (192 + 19) / 20 = 10, clamped up to 16. With no players online, one player
        // is assumed.
        int requestedPerTick = (config.surfaceColumnsPerPlayer()
            * Math.max(1, playerCount)
            + config.updateIntervalTicks()
            - 1)
            / config.updateIntervalTicks();
        int budget = Math.clamp(requestedPerTick, 16, 128);
        // During a thaw window, a fixed 1024 columns per tick replaces the clamped budget.
        if (aboveSnowMeltTemperature && gameTick < acceleratedSnowThawUntilTick) {
            budget = ACCELERATED_SNOW_COLUMNS_PER_TICK;
        }
        for (LoadedChunkSurfaceSweep.SurfaceColumn column : surfaceSweep.next(level, budget)) {
            if (hazardsActive) {
                freezeWaterColumn(level, column.x(), column.z(), cachedIceHeatZones, hazardStrength);
            }
            accumulateSnowColumn(
                level,
                column.x(),
                column.z(),
                hazardsActive ? blizzard.intensity() * hazardStrength : 0.0,
                hazardStrength
            );
        }
    }

    /**
     * The first water source found within four blocks of the top fluid or motion-blocking block
     * decides the column. Flowing water and non-water blocks are skipped. The method returns after
     * that first source whether or not it froze. Freezing needs air above, a sub-zero effective
     * ambient, no protecting heat zone and a successful block change, and only then is the new ice
     * tracked.
     */
    private void freezeWaterColumn(
        ServerLevel level,
        int x,
        int z,
        List<IceHeatZone> heatZones,
        double hazardStrength
    ) {
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        for (int depth = 0; depth <= WATER_SURFACE_SEARCH_DEPTH; depth++) {
            BlockPos waterPosition = new BlockPos(x, surfaceY - depth, z);
            if (!level.isLoaded(waterPosition)) {
                continue;
            }
            BlockState state = level.getBlockState(waterPosition);
            if (!state.is(Blocks.WATER) || !state.getFluidState().isSource()) {
                continue;
            }
            BlockPos above = waterPosition.above();
            double ambient = ClimateHazardModel.effectiveAmbientCelsius(
                temperature.ambientTemperatureCelsius(level, waterPosition),
                config.normalEnvironmentCelsius(),
                hazardStrength
            );
            if (level.isLoaded(above)
                && level.getBlockState(above).isAir()
                && ambient < 0.0
                && !isProtectedFromIce(level, waterPosition, ambient, heatZones)
                && level.setBlockAndUpdate(waterPosition, Blocks.ICE.defaultBlockState())) {
                iceTracker.track(level, waterPosition);
            }
            return;
        }
    }

    /**
     * Growth passes return false, so a column grows at most one step per visit. Melting repeats up
     * to the configured number of layers, stopping at the first pass that removes nothing. Each
     * pass re-reads the column.
     */
    private void accumulateSnowColumn(
        ServerLevel level,
        int x,
        int z,
        double blizzardIntensity,
        double hazardStrength
    ) {
        for (int pass = 0; pass < config.warmSnowMeltLayersPerVisit(); pass++) {
            if (!updateSnowColumnOnce(level, x, z, blizzardIntensity, hazardStrength)) {
                return;
            }
        }
    }

    /**
     * Compares the current depth with a target from the effective ambient, biome and config. It
     * grows toward the target, or tracks the top layer and melts one layer when above the target
     * and warmer than the melt point. It returns true only when a layer was melted.
     */
    private boolean updateSnowColumnOnce(
        ServerLevel level,
        int x,
        int z,
        double blizzardIntensity,
        double hazardStrength
    ) {
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockPos openPosition = new BlockPos(x, surfaceY, z);
        if (!level.isLoaded(openPosition)) {
            return false;
        }
        SnowColumn snow = inspectSnowColumn(level, openPosition);
        // Climate is sampled at the partial layer when one exists, otherwise at the open position
        // above the column.
        BlockPos climatePosition = snow.partialPosition() == null
            ? snow.openPosition()
            : snow.partialPosition();
        double ambient = ClimateHazardModel.effectiveAmbientCelsius(
            temperature.ambientTemperatureCelsius(level, climatePosition),
            config.normalEnvironmentCelsius(),
            hazardStrength
        );
        // Snowy-biome precipitation counts only while hazards are active.
        boolean snowyBiome = hazardStrength > 0.0
            && level.getBiome(climatePosition).value().getPrecipitationAt(
            climatePosition,
            level.getSeaLevel()
        ) == Biome.Precipitation.SNOW;
        int targetLayers = TemperatureModel.targetSnowLayers(
            ambient,
            snowyBiome,
            config.globalSnowStartCelsius(),
            config.snowLayerStepCelsius(),
            config.maximumSnowLayers(),
            config.snowMeltCelsius()
        );
        if (snow.depthLayers() < targetLayers) {
            growSnowColumn(level, snow, targetLayers, blizzardIntensity);
            return false;
        }
        if (snow.depthLayers() > targetLayers) {
            if (snow.partialPosition() != null) {
                snowTracker.track(level, snow.partialPosition());
            }
            return ambient > config.snowMeltCelsius() && meltSnowColumn(level, snow);
        }
        return false;
    }

    /**
     * Counts a partial snow layer just below the open position, then walks down through full snow
     * blocks only while the snow tracker has them. Untracked snow blocks end the walk and are
     * never counted or melted. For example, 2 tracked blocks under a 3-layer snow gives depth 2
     * times 8 plus 3, which is 19.
     */
    private SnowColumn inspectSnowColumn(ServerLevel level, BlockPos openPosition) {
        BlockPos cursor = openPosition.below();
        BlockPos partialPosition = null;
        int partialLayers = 0;
        BlockState state = level.getBlockState(cursor);
        if (state.is(Blocks.SNOW)) {
            partialPosition = cursor;
            partialLayers = state.getValue(SnowLayerBlock.LAYERS);
            cursor = cursor.below();
        }
        int trackedBlocks = 0;
        BlockPos topTrackedBlock = null;
        while (level.isLoaded(cursor)
            && level.getBlockState(cursor).is(Blocks.SNOW_BLOCK)
            && snowTracker.isTracked(level, cursor)) {
            if (topTrackedBlock == null) {
                topTrackedBlock = cursor;
            }
            trackedBlocks++;
            cursor = cursor.below();
        }
        return new SnowColumn(
            openPosition,
            partialPosition,
            partialLayers,
            topTrackedBlock,
            trackedBlocks * 8 + partialLayers
        );
    }

    /**
     * The step is the blizzard increment, capped by the remaining gap. A partial layer reaching
     * eight or more becomes a full tracked snow block, and layers beyond eight are not carried
     * over: 6 plus 3 gives one block. Without a partial layer, a new layer of 1 to 7 is placed
     * only on air where snow can survive.
     */
    private void growSnowColumn(
        ServerLevel level,
        SnowColumn snow,
        int targetLayers,
        double blizzardIntensity
    ) {
        int increment = Math.min(
            BlizzardModel.snowLayerIncrement(blizzardIntensity),
            targetLayers - snow.depthLayers()
        );
        if (snow.partialPosition() != null) {
            int nextLayers = snow.partialLayers() + increment;
            if (nextLayers >= 8) {
                if (level.setBlockAndUpdate(snow.partialPosition(), Blocks.SNOW_BLOCK.defaultBlockState())) {
                    snowTracker.track(level, snow.partialPosition());
                }
            } else if (level.setBlockAndUpdate(snow.partialPosition(), Blocks.SNOW.defaultBlockState()
                .setValue(SnowLayerBlock.LAYERS, nextLayers))) {
                snowTracker.track(level, snow.partialPosition());
            }
            return;
        }

        BlockState currentState = level.getBlockState(snow.openPosition());
        BlockState snowState = Blocks.SNOW.defaultBlockState()
            .setValue(SnowLayerBlock.LAYERS, Math.max(1, Math.min(7, increment)));
        if (currentState.isAir()
            && snowState.canSurvive(level, snow.openPosition())
            && level.setBlockAndUpdate(snow.openPosition(), snowState)) {
            snowTracker.track(level, snow.openPosition());
        }
    }

    /**
     * A single layer turns to air and is untracked. Thicker partial layers lose one layer. With no
     * partial layer, the top tracked full block becomes a 7-layer snow. It returns false when
     * nothing could be changed.
     */
    private boolean meltSnowColumn(ServerLevel level, SnowColumn snow) {
        if (snow.partialPosition() != null) {
            if (snow.partialLayers() == 1) {
                if (level.setBlockAndUpdate(snow.partialPosition(), Blocks.AIR.defaultBlockState())) {
                    snowTracker.untrack(level, snow.partialPosition());
                    return true;
                }
                return false;
            }
            return level.setBlockAndUpdate(snow.partialPosition(), Blocks.SNOW.defaultBlockState()
                .setValue(SnowLayerBlock.LAYERS, snow.partialLayers() - 1));
        }
        if (snow.topTrackedBlock() != null
            && level.setBlockAndUpdate(
            snow.topTrackedBlock(),
            Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 7)
        )) {
            return true;
        }
        return false;
    }

    /**
     * Scans around each overworld player for heat blocks. A zone is added only if no earlier zone
     * overlaps its source under the value 4 passed to overlapsSource, so players standing together
     * do not duplicate zones. The returned list is an immutable copy.
     */
    private List<IceHeatZone> collectIceHeatZones(List<ServerPlayer> players) {
        List<IceHeatZone> zones = new ArrayList<>();
        for (ServerPlayer player : players) {
            ServerLevel level = player.level();
            if (!level.dimension().equals(Level.OVERWORLD)) {
                continue;
            }
            BlockPos center = player.blockPosition();
            for (BlockPos position : BlockPos.betweenClosed(
                center.offset(-ICE_HEAT_SCAN_RADIUS, -ICE_HEAT_SCAN_VERTICAL_RADIUS, -ICE_HEAT_SCAN_RADIUS),
                center.offset(ICE_HEAT_SCAN_RADIUS, ICE_HEAT_SCAN_VERTICAL_RADIUS, ICE_HEAT_SCAN_RADIUS)
            )) {
                if (!level.isLoaded(position)) {
                    continue;
                }
                IceHeatZone zone = iceHeatZone(level, position, level.getBlockState(position));
                if (zone != null
                    && zones.stream().noneMatch(existing -> existing.overlapsSource(zone, 4))) {
                    zones.add(zone);
                }
            }
        }
        return List.copyOf(zones);
    }

    /**
     * Checks in order: lava source, lit campfire, lit furnace, fire, magma, any torch. The first
     * match sets the zone radius. Torches use a fixed -5.0 in the place where the others use the
     * configured protection threshold. Any other block returns null.
     */
    private IceHeatZone iceHeatZone(ServerLevel level, BlockPos position, BlockState state) {
        if (state.is(Blocks.LAVA) && state.getFluidState().isSource()) {
            return new IceHeatZone(
                level,
                position,
                "lava",
                config.lavaIceHeatRadius(),
                config.heatProtectionDisabledAtOrBelowCelsius()
            );
        }
        if (CampfireBlock.isLitCampfire(state)) {
            return new IceHeatZone(
                level,
                position,
                "campfire",
                config.campfireIceHeatRadius(),
                config.heatProtectionDisabledAtOrBelowCelsius()
            );
        }
        if (isLitFurnace(state)) {
            return new IceHeatZone(
                level,
                position,
                "furnace",
                FURNACE_RADIUS,
                config.heatProtectionDisabledAtOrBelowCelsius()
            );
        }
        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
            return new IceHeatZone(
                level,
                position,
                "fire",
                FIRE_RADIUS,
                config.heatProtectionDisabledAtOrBelowCelsius()
            );
        }
        if (state.is(Blocks.MAGMA_BLOCK)) {
            return new IceHeatZone(
                level,
                position,
                "magma",
                MAGMA_RADIUS,
                config.heatProtectionDisabledAtOrBelowCelsius()
            );
        }
        if (state.is(Blocks.TORCH)
            || state.is(Blocks.WALL_TORCH)
            || state.is(Blocks.SOUL_TORCH)
            || state.is(Blocks.SOUL_WALL_TORCH)) {
            return new IceHeatZone(
                level,
                position,
                "torch",
                TORCH_RADIUS,
                -5.0
            );
        }
        return null;
    }

    /**
     * The column's motion-blocking height, compared with the block above the head (y + 2), gives
     * both checks. A roof exists when any blocking block is there or higher. Underground means at
     * least UNDERGROUND_DEPTH_BLOCKS of such height above it. With a roof, blocking blocks two
     * away at head height on at least two of four sides count as shelter, and being underground
     * always counts.
     */
    private static ExposureProtection exposureProtection(ServerLevel level, BlockPos position) {
        int surfaceY = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING,
            position.getX(),
            position.getZ()
        );
        boolean underground = surfaceY - (position.getY() + 2) >= BlizzardModel.UNDERGROUND_DEPTH_BLOCKS;
        boolean hasRoof = position.getY() + 2 < surfaceY;
        if (!hasRoof) {
            return new ExposureProtection(false, false);
        }
        int enclosedSides = 0;
        for (BlockPos side : List.of(
            position.offset(2, 1, 0),
            position.offset(-2, 1, 0),
            position.offset(0, 1, 2),
            position.offset(0, 1, -2)
        )) {
            if (level.isLoaded(side) && level.getBlockState(side).blocksMotion()) {
                enclosedSides++;
            }
        }
        return new ExposureProtection(underground || enclosedSides >= 2, underground);
    }

    private static boolean isProtectedFromIce(
        ServerLevel level,
        BlockPos position,
        double ambient,
        List<IceHeatZone> heatZones
    ) {
        // Zones from other levels are ignored by reference comparison. Any single protecting zone
        // prevents freezing.
        return heatZones.stream()
            .anyMatch(zone -> zone.level() == level && zone.protects(position, ambient));
    }

    private static String dimensionId(Level level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Heat source label and warmth. NONE has warmth 0 and loses to any warmer candidate.
     */
    private record HeatSource(String id, double warmthCelsius) {
        private static final HeatSource NONE = new HeatSource("none", 0.0);
    }

    private record CoolingSource(String id, double coolingCelsius) {
        private static final CoolingSource NONE = new CoolingSource("none", 0.0);
    }

    /**
     * Stores the dimension as an identifier string so the tick loop can tell when a collapsed
     * player has changed dimension.
     */
    private record CollapseAnchor(Vec3 position, String dimensionId) {
        private static CollapseAnchor at(ServerPlayer player) {
            return new CollapseAnchor(player.position(), ClimateServerIntegration.dimensionId(player.level()));
        }
    }

    private record ExposureProtection(boolean sheltered, boolean underground) {
    }

    /**
     * A null partialPosition means no snow layer sits under the open position. A null
     * topTrackedBlock means no tracked full block lies below. depthLayers counts each tracked
     * block as 8 plus the partial layers.
     */
    private record SnowColumn(
        BlockPos openPosition,
        BlockPos partialPosition,
        int partialLayers,
        BlockPos topTrackedBlock,
        int depthLayers
    ) {
    }
}
