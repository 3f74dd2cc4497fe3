/*
 * Tracks how much meteorite radiation each online player is exposed to and applies its effects,
 * damage and symptoms on the server. Every 20 ticks of overworld game time it scans a sphere
 * around each player for meteorite blocks, stores the strongest severity per player UUID,
 * refreshes the radiation effect and sends the value to the client. On every tick, players at a
 * nonzero stage take damage pulses at stage-dependent intervals and get periodic symptoms. Mobs
 * are handled separately through irradiateMobs, which source blocks call from their block ticks,
 * with their own timers pruned once a minute passes without exposure. All state lives in in-memory
 * maps that are cleared when the server stops.
 */
package dev.tellenex.cosmos;

import dev.tellenex.climate.TellenexEffects;
import dev.tellenex.network.RadiationStatePayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RadiationService {
	private static final int SCAN_INTERVAL_TICKS = 20;
	/**
	 * Twice the scan interval, so a player's effect is refreshed before it can run out between
	 * scans.
	 */
	private static final int EFFECT_DURATION_TICKS = 40;
	private static final int MOB_EFFECT_DURATION_TICKS = 30;
	/**
	 * 1200 ticks without exposure before a mob's timers are dropped.
	 */
	private static final int MOB_TIMER_RETENTION_TICKS = 20 * 60;
	private static final float DAMAGE_PER_PULSE = 1.0F;

	/**
	 * Severity from the latest scan, keyed by player UUID; the per-tick loop reads it between
	 * scans.
	 */
	private final Map<UUID, Double> exposures = new LinkedHashMap<>();
	private final Map<UUID, Long> lastDamageTicks = new LinkedHashMap<>();
	private final Map<UUID, Long> lastMobDamageTicks = new LinkedHashMap<>();
	/**
	 * Tick of each mob's latest exposure, used to tell continuous exposure from a fresh one and to
	 * prune stale mob timers.
	 */
	private final Map<UUID, Long> lastMobExposureTicks = new LinkedHashMap<>();

	public void registerCallbacks() {
		ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
		// COPY_FROM with alive false is a respawn after death, so the new player starts with no
		// exposure, no damage timer and a zero state sent to the client.
		ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
			if (!alive) {
				clearPlayer(newPlayer);
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			exposures.clear();
			lastDamageTicks.clear();
			lastMobDamageTicks.clear();
			lastMobExposureTicks.clear();
		});
	}

	/**
	 * Players never scanned, or removed since, read as 0.
	 */
	public double currentExposure(UUID playerId) {
		return exposures.getOrDefault(playerId, 0.0D);
	}

	private void onEndServerTick(MinecraftServer server) {
		long gameTick = server.overworld().getGameTime();
		// Only the scan and mob pruning are gated to every 20th tick; the damage and symptom loop
		// below runs every tick.
		if (gameTick % SCAN_INTERVAL_TICKS == 0) {
			Set<UUID> onlinePlayers = server.getPlayerList().getPlayers().stream()
				.map(Entity::getUUID)
				.collect(Collectors.toUnmodifiableSet());
			// Offline players' entries are dropped before rescanning; mob maps are handled by
			// pruneMobTimers instead.
			exposures.keySet().retainAll(onlinePlayers);
			lastDamageTicks.keySet().retainAll(onlinePlayers);
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				updateExposure(player);
			}
			pruneMobTimers(gameTick);
		}

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			double severity = exposures.getOrDefault(player.getUUID(), 0.0D);
			int stage = RadiationModel.stage(severity);
			// Resetting the timer here means the next exposure waits a full interval before its
			// first damage pulse.
			if (stage == 0 || player.isCreative() || player.isSpectator() || !player.isAlive()) {
				lastDamageTicks.remove(player.getUUID());
				continue;
			}
			player.removeEffect(TellenexEffects.OVERHEATING);
			updateDamage(player, stage, gameTick);
			updateSymptoms(player, stage, gameTick);
		}
	}

	void irradiateMobs(ServerLevel level, BlockPos sourcePosition, RadiationModel.Source source) {
		int radius = source == RadiationModel.Source.ESSENCE ? RadiationModel.ESSENCE_RADIUS_BLOCKS : RadiationModel.METEORITE_RADIUS_BLOCKS;
		Vec3 center = Vec3.atCenterOf(sourcePosition);
		// ofSize takes full side lengths, so doubling the radius gives a cube reaching radius
		// blocks each way; a radius of 8 gives a 16-block cube.
		AABB bounds = AABB.ofSize(
			center,
			radius * 2.0D,
			radius * 2.0D,
			radius * 2.0D
		);
		long gameTick = level.getGameTime();
		for (Mob mob : level.getEntitiesOfClass(Mob.class, bounds, LivingEntity::isAlive)) {
			double severity = RadiationModel.sourceSeverity(mob.position().distanceToSqr(center), source);
			int stage = RadiationModel.stage(severity);
			if (stage == 0) {
				continue;
			}
			UUID mobId = mob.getUUID();
			// put returns the previous tick; a gap of more than 20 ticks restarts the damage
			// timer, e.g. last exposure at 100 and now 130 gives 30 > 20, so the timer becomes 130
			// and the first pulse waits a full interval.
			Long previousExposureTick = lastMobExposureTicks.put(mobId, gameTick);
			if (previousExposureTick == null || gameTick - previousExposureTick > SCAN_INTERVAL_TICKS) {
				lastMobDamageTicks.put(mobId, gameTick);
			}
			// Amplifier is stage - 1, so stage 1 applies level I.
			mob.addEffect(new MobEffectInstance(CosmosEffects.RADIATION, MOB_EFFECT_DURATION_TICKS, stage - 1, false, false, false));
			updateMobDamage(level, mob, stage, gameTick);
		}
	}

	private void updateExposure(ServerPlayer player) {
		// Dead, creative and spectator players are not scanned and get severity 0.
		double severity = player.isAlive() && !player.isCreative() && !player.isSpectator()
			? scanExposure(player.level(), player.blockPosition())
			: 0.0D;
		exposures.put(player.getUUID(), severity);

		int stage = RadiationModel.stage(severity);
		if (stage > 0) {
			player.removeEffect(TellenexEffects.OVERHEATING);
			player.addEffect(new MobEffectInstance(CosmosEffects.RADIATION, EFFECT_DURATION_TICKS, stage - 1, false, false, false));
		} else {
			player.removeEffect(CosmosEffects.RADIATION);
		}
		// Only sent when the client has registered the payload type.
		if (ServerPlayNetworking.canSend(player, RadiationStatePayload.TYPE)) {
			// A severity that maps to stage 0 is reported as 0.
			ServerPlayNetworking.send(player, RadiationStatePayload.of(stage > 0 ? severity : 0.0D));
		}
	}

	/**
	 * Walks the 25-block cube around the position but keeps only offsets strictly inside radius
	 * 12, since squared distance must be below 144; (12,0,0) gives 144 and is skipped. Unloaded
	 * positions are skipped so the scan does not load chunks. Each source block found is woken,
	 * and the strongest severity is returned.
	 */
	private static double scanExposure(ServerLevel level, BlockPos center) {
		double strongest = 0.0D;
		BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
		int radius = 12;
		int radiusSquared = radius * radius;
		for (int x = -radius; x <= radius; x++) {
			for (int y = -radius; y <= radius; y++) {
				for (int z = -radius; z <= radius; z++) {
					int distanceSquared = x * x + y * y + z * z;
					if (distanceSquared >= radiusSquared) {
						continue;
					}
					position.set(center.getX() + x, center.getY() + y, center.getZ() + z);
					if (!level.isLoaded(position)) {
						continue;
					}
					BlockState state = level.getBlockState(position);
					double candidate;
					// Essence is tested first and uses its own severity curve.
					if (state.is(CosmosBlocks.METEORITE_ESSENCE)) {
						wakeRadiationSource(level, position, state);
						candidate = RadiationModel.sourceSeverity(distanceSquared, RadiationModel.Source.ESSENCE);
					} else if (state.is(CosmosBlocks.METEORITE_BLOCK)) {
						wakeRadiationSource(level, position, state);
						candidate = RadiationModel.sourceSeverity(distanceSquared, RadiationModel.Source.METEORITE);
					} else {
						continue;
					}
					strongest = Math.max(strongest, candidate);
					// Once 1.0 is reached the scan stops at once and reports exactly 1.0, so later
					// blocks in the loop are neither read nor woken.
					if (strongest >= 1.0D) {
						return 1.0D;
					}
				}
			}
		}
		return strongest;
	}

	/**
	 * Schedules a one-tick block tick only when none is pending, so repeated scans do not stack
	 * ticks; immutable() is needed because the caller reuses a mutable position.
	 */
	private static void wakeRadiationSource(ServerLevel level, BlockPos position, BlockState state) {
		if (!level.getBlockTicks().hasScheduledTick(position, state.getBlock())) {
			level.scheduleTick(position.immutable(), state.getBlock(), 1);
		}
	}

	private void updateDamage(ServerPlayer player, int stage, long gameTick) {
		UUID playerId = player.getUUID();
		// computeIfAbsent stores the current tick on first use, so a player newly at a nonzero
		// stage waits a full interval; with an interval of 40 and entry at tick 200, the first
		// pulse lands at 240.
		long lastDamageTick = lastDamageTicks.computeIfAbsent(playerId, ignored -> gameTick);
		if (gameTick - lastDamageTick < RadiationModel.damageIntervalTicks(stage)) {
			return;
		}
		player.hurtServer(player.level(), player.level().damageSources().magic(), DAMAGE_PER_PULSE);
		// The timer advances after every pulse attempt, whatever the hurt call returned.
		lastDamageTicks.put(playerId, gameTick);
	}

	private void updateMobDamage(ServerLevel level, Mob mob, int stage, long gameTick) {
		UUID mobId = mob.getUUID();
		// irradiateMobs stores a timer before calling this; if none exists, the default gives a
		// difference of 0 and no damage.
		long lastDamageTick = lastMobDamageTicks.getOrDefault(mobId, gameTick);
		if (gameTick - lastDamageTick < RadiationModel.damageIntervalTicks(stage)) {
			return;
		}
		mob.hurtServer(level, level.damageSources().magic(), DAMAGE_PER_PULSE);
		lastMobDamageTicks.put(mobId, gameTick);
	}

	/**
	 * Drops mobs unexposed for more than 1200 ticks, then any damage timers without an exposure
	 * entry, so both maps keep matching keys.
	 */
	private void pruneMobTimers(long gameTick) {
		lastMobExposureTicks.entrySet().removeIf(entry ->
			gameTick - entry.getValue() > MOB_TIMER_RETENTION_TICKS);
		lastMobDamageTicks.keySet().retainAll(lastMobExposureTicks.keySet());
	}

	private static void updateSymptoms(ServerPlayer player, int stage, long gameTick) {
		// A per-player seed taken from the UUID offsets symptom timing between players while
		// keeping it repeatable.
		long playerSeed = player.getUUID().getLeastSignificantBits();
		int interval = RadiationModel.symptomIntervalTicks(stage);
		if (!RadiationModel.periodicPulse(gameTick, playerSeed, interval)) {
			return;
		}
		switch (RadiationModel.symptom(stage, gameTick, playerSeed)) {
			case WEAKNESS -> player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, stage == 1 ? 80 : 120, Math.max(0, stage - 2), false, false, false));
			case NAUSEA -> player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, stage == 2 ? 80 : 120, 0, false, false, false));
			case BLINDNESS -> player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false, false));
			default -> {
			}
		}
	}

	/**
	 * Clears stored state and the effect, then tells the client its exposure is zero.
	 */
	private void clearPlayer(ServerPlayer player) {
		UUID playerId = player.getUUID();
		exposures.remove(playerId);
		lastDamageTicks.remove(playerId);
		player.removeEffect(CosmosEffects.RADIATION);
		if (ServerPlayNetworking.canSend(player, RadiationStatePayload.TYPE)) {
			ServerPlayNetworking.send(player, RadiationStatePayload.of(0.0D));
		}
	}
}
