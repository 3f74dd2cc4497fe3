/*
 * Runs the sea boundary on the server. Every tick, each eligible overworld player is measured
 * against the nearer of the mainland shore and any island shore they have revealed. Players
 * drifting out get fog, a rocking boat and finally a sinking death. Per-player Exposure records
 * live only in memory and exist only while a player is in the fog zone or sinking. Corridors,
 * revealed islands and base danger strength come from IslandWorldSavedData, which is loaded on
 * server start, and effects reach the client as OceanBoundaryStatePayload, with a clear payload
 * ending them.
 */
package dev.tellenex.world;

import dev.tellenex.network.OceanBoundaryStatePayload;
import dev.tellenex.world.persistence.IslandWorldSavedData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class OceanBoundaryService {
	private static final int DISTANCE_SCAN_INTERVAL_TICKS = 10;
	private static final int SYNC_INTERVAL_TICKS = 5;
	private static final int BOAT_ROCK_INTERVAL_TICKS = 20;

	/**
	 * An entry here means the player is in the fog zone or sinking.
	 */
	private final Map<UUID, Exposure> exposures = new LinkedHashMap<>();
	/**
	 * Each stored bonus lies in (0, 1].
	 */
	private final Map<UUID, Double> eventDangerBonuses = new LinkedHashMap<>();
	/**
	 * Null before SERVER_STARTED and after SERVER_STOPPED; state() throws while it is null, so
	 * every public query needs a running server.
	 */
	private IslandWorldSavedData savedData;

	/**
	 * On leave the record is dropped without sending a clear. On respawn after death, the new
	 * player object gets a clear so its client stops drawing the blackout.
	 */
	public void registerCallbacks() {
		ServerTickEvents.END_SERVER_TICK.register(this::tick);
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			// Computed once up front so the terrain model is initialised before the first player tick.
			IslandTerrainModel.mainlandShoreDistance(0.0, -2300.0);
			savedData = server.getDataStorage().computeIfAbsent(IslandWorldSavedData.TYPE);
		});
		ServerPlayerEvents.LEAVE.register(player -> exposures.remove(player.getUUID()));
		ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
			exposures.remove(oldPlayer.getUUID());
			if (!alive) {
				send(newPlayer, OceanBoundaryStatePayload.clear());
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			exposures.clear();
			eventDangerBonuses.clear();
			savedData = null;
		});
	}

	/**
	 * Only the largest event bonus is added, not their sum: a base of 0.4 with bonuses 0.3 and 0.5
	 * gives 0.9.
	 */
	public double dangerStrength() {
		double eventBonus = eventDangerBonuses.values().stream()
				.mapToDouble(Double::doubleValue)
				.max()
				.orElse(0.0);
		return Math.clamp(state().seaDangerStrength() + eventBonus, 0.0, 1.0);
	}

	/**
	 * A null id or a NaN or infinite bonus throws. Zero or a negative value removes the entry, and
	 * values above 1 are stored as 1.
	 */
	public void setEventDangerBonus(UUID eventId, double bonus) {
		if (eventId == null || !Double.isFinite(bonus)) {
			throw new IllegalArgumentException("Invalid sea danger bonus");
		}
		if (bonus <= 0.0) {
			eventDangerBonuses.remove(eventId);
			return;
		}
		eventDangerBonuses.put(eventId, Math.clamp(bonus, 0.0, 1.0));
	}

	public void removeEventDangerBonus(UUID eventId) {
		eventDangerBonuses.remove(eventId);
	}

	public boolean setDangerStrength(double strength) {
		return state().setSeaDangerStrength(strength);
	}

	public boolean createCorridor(RemoteIslandType island) {
		return state().createCorridor(island);
	}

	public boolean enableCorridor(RemoteIslandType island) {
		return state().enableCorridor(island);
	}

	public boolean disableCorridor(RemoteIslandType island) {
		return state().disableCorridor(island);
	}

	public boolean attuneSea(RemoteIslandType island) {
		return state().attuneSea(island);
	}

	public boolean revealIsland(UUID playerId, RemoteIslandType island) {
		return state().revealIsland(playerId, island);
	}

	public List<String> createdCorridorIds() {
		return state().createdCorridorIds();
	}

	public List<String> enabledCorridorIds() {
		return state().enabledCorridorIds();
	}

	public List<String> seaAttunementIds() {
		return state().seaAttunementIds();
	}

	public List<String> discoveredIslandIds(UUID playerId) {
		return state().discoveredIslandIds(playerId);
	}

	private void tick(MinecraftServer server) {
		long gameTick = server.overworld().getGameTime();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			tickPlayer(player, gameTick);
		}
	}

	private void tickPlayer(ServerPlayer player, long gameTick) {
		UUID playerId = player.getUUID();
		Exposure exposure = exposures.get(playerId);
		// A dead player's record is dropped without a clear; the COPY_FROM handler sends one on
		// respawn.
		if (!player.isAlive()) {
			exposures.remove(playerId);
			return;
		}
		if (!isEligible(player)) {
			if (exposure != null) {
				exposures.remove(playerId);
				send(player, OceanBoundaryStatePayload.clear());
			}
			return;
		}
		double dangerStrength = dangerStrength();
		if (dangerStrength <= 0.0) {
			if (exposure != null) {
				exposures.remove(playerId);
				send(player, OceanBoundaryStatePayload.clear());
			}
			return;
		}

		// A new record is kept only if the first scan finds the player unprotected and inside the
		// fog zone. Players in safe water are therefore rescanned every tick.
		if (exposure == null) {
			exposure = new Exposure();
			updateDistance(player, exposure);
			if (exposure.protectedByAccess) {
				return;
			}
			if (!OceanBoundaryModel.hasWarningFog(exposure.mainlandShoreDistance)) {
				return;
			}
			exposures.put(playerId, exposure);
		} else if (Math.floorMod(gameTick + playerId.getLeastSignificantBits(), DISTANCE_SCAN_INTERVAL_TICKS) == 0L) {
			// Offset by the player id so distance scans are spread across ticks.
			updateDistance(player, exposure);
		}
		// Protection found on a rescan ends tracking even after commitment, so reaching a corridor
		// or a revealed shore stops the sinking.
		if (exposure.protectedByAccess) {
			exposures.remove(playerId);
			send(player, OceanBoundaryStatePayload.clear());
			return;
		}

		if ((exposure.beyondSafeWater || exposure.committed) && player.isFallFlying()) {
			player.stopFallFlying();
		}
		boolean justCommitted = false;
		if (exposure.committed) {
			exposure.sinkingTicks++;
			// boatBroken stays false if there was no boat at the moment of commitment, so a boat
			// mounted later while sinking is broken as well.
			if (!exposure.boatBroken && player.getVehicle() instanceof Boat) {
				exposure.boatBroken = breakBoat(player);
			}
		} else if (exposure.beyondSafeWater) {
			// At strength 1, danger tick 20 gives a 1 in 281 chance, tick 299 a 1 in 2 chance and
			// tick 300 a certain commit. At strength 0.5 the effective ticks are halved, so the
			// chance only starts at raw tick 40.
			exposure.dangerTicks++;
			rockBoat(player, exposure.dangerTicks);
			int chanceDenominator = OceanBoundaryModel.triggerChanceDenominator(
					OceanAccessModel.effectiveDangerTicks(exposure.dangerTicks, dangerStrength));
			if (chanceDenominator > 0
					&& (chanceDenominator == 1 || player.level().getRandom().nextInt(chanceDenominator) == 0)) {
				exposure.committed = true;
				exposure.sinkingTicks = 0;
				exposure.boatBroken = breakBoat(player);
				justCommitted = true;
			}
		} else {
			// Inside safe water but still in fog, the danger count restarts from zero.
			exposure.dangerTicks = 0;
		}
		// dangerTicks can only be 0 here through the branch above. This therefore ends tracking
		// once a player inside safe water has also left the fog.
		if (exposure.dangerTicks == 0 && !exposure.committed
				&& !OceanBoundaryModel.hasWarningFog(exposure.mainlandShoreDistance)) {
			exposures.remove(playerId);
			send(player, OceanBoundaryStatePayload.clear());
			return;
		}

		OceanBoundaryModel.Snapshot snapshot = OceanBoundaryModel.snapshot(
				exposure.dangerTicks,
				exposure.sinkingTicks,
				exposure.committed,
				exposure.mainlandShoreDistance);
		// Fog and shake fade with danger strength. Blackout is left unscaled, so sinking always
		// follows the same schedule.
		snapshot = new OceanBoundaryModel.Snapshot(
				snapshot.fog() * dangerStrength,
				snapshot.shake() * dangerStrength,
				snapshot.blackout(),
				snapshot.committed());
		if (snapshot.committed()) {
			pullUnderwater(player, snapshot.blackout());
		}
		// Sends on every 5th game tick, and also at once on the first danger tick and on the
		// commit tick so those changes show without delay.
		if (gameTick % SYNC_INTERVAL_TICKS == 0L || exposure.dangerTicks == 1 || justCommitted) {
			send(player, OceanBoundaryStatePayload.of(
					snapshot.fog(),
					snapshot.shake(),
					snapshot.blackout(),
					snapshot.committed()));
		}
		// A final full-effect payload goes out before the kill, because the 5-tick sync may have
		// skipped this tick.
		if (exposure.committed && exposure.sinkingTicks >= OceanBoundaryModel.DEATH_TICK) {
			send(player, OceanBoundaryStatePayload.of(1.0, 1.0, 1.0, true));
			player.kill(player.level());
			exposures.remove(playerId);
		}
	}

	/**
	 * Players in creative or spectator mode, outside the overworld, or on a generator other than
	 * IslandChunkGenerator are never tracked.
	 */
	private static boolean isEligible(ServerPlayer player) {
		return !player.isCreative()
				&& !player.isSpectator()
				&& player.level().dimension().equals(Level.OVERWORLD)
				&& player.level().getChunkSource().getGenerator() instanceof IslandChunkGenerator;
	}

	/**
	 * Standing on a remote island inside its own enabled corridor reveals that island to this
	 * player. Revealed islands then count as shore, so they can shorten mainlandShoreDistance.
	 * Being within 200 blocks of one, or inside any enabled corridor, sets protectedByAccess.
	 */
	private void updateDistance(ServerPlayer player, Exposure exposure) {
		double x = player.getX();
		double z = player.getZ();
		var access = state();
		RemoteIslandType occupiedIsland = IslandTerrainModel.remoteIslandAt(
				(int) Math.floor(x), (int) Math.floor(z));
		if (occupiedIsland != null
				&& access.isCorridorEnabled(occupiedIsland)
				&& OceanAccessModel.isInsideCorridor(occupiedIsland, x, z)) {
			access.revealIsland(player.getUUID(), occupiedIsland);
		}
		double nearestRevealedShore = Double.POSITIVE_INFINITY;
		boolean protectedByCorridor = false;
		for (RemoteIslandType island : RemoteIslandType.values()) {
			if (access.isIslandRevealed(player.getUUID(), island)) {
				nearestRevealedShore = Math.min(
						nearestRevealedShore,
						IslandTerrainModel.remoteIslandShoreDistance(island, x, z));
			}
			if (access.isCorridorEnabled(island)
					&& OceanAccessModel.isInsideCorridor(island, x, z)) {
				protectedByCorridor = true;
			}
		}
		exposure.protectedByAccess = protectedByCorridor
				|| nearestRevealedShore <= OceanBoundaryModel.SAFE_DISTANCE_FROM_SHORE_BLOCKS;
		exposure.mainlandShoreDistance = Math.min(
				IslandTerrainModel.mainlandShoreDistance(x, z),
				nearestRevealedShore);
		exposure.beyondSafeWater = OceanBoundaryModel.isBeyondSafeWater(exposure.mainlandShoreDistance);
	}

	private IslandWorldSavedData state() {
		if (savedData == null) {
			throw new IllegalStateException("Ocean boundary state is not loaded");
		}
		return savedData;
	}

	/**
	 * Fires on danger ticks 1, 21, 41 and so on. The hurt direction goes from 0 to -1, then
	 * alternates, and damage is raised to at least 10.
	 */
	private static void rockBoat(ServerPlayer player, int exposureTicks) {
		if (!(player.getVehicle() instanceof Boat boat)
				|| (exposureTicks - 1) % BOAT_ROCK_INTERVAL_TICKS != 0) {
			return;
		}
		int currentDirection = boat.getHurtDir();
		boat.setHurtDir(currentDirection == 0 ? -1 : -currentDirection);
		boat.setHurtTime(10);
		boat.setDamage(Math.max(boat.getDamage(), 10.0F));
	}

	/**
	 * Returns false when the player is not in a boat. Otherwise it ejects the passengers, removes
	 * the boat and throws out five fragments: three planks of the boat's wood and two sticks, 72
	 * degrees apart with up to 0.35 radians of jitter.
	 */
	private static boolean breakBoat(ServerPlayer player) {
		if (!(player.getVehicle() instanceof Boat boat)) {
			return false;
		}
		ServerLevel level = player.level();
		double x = boat.getX();
		double y = boat.getY() + 0.35;
		double z = boat.getZ();
		Item plank = plankFor(boat);

		boat.ejectPassengers();
		boat.discard();
		for (int index = 0; index < 5; index++) {
			Item item = index < 3 ? plank : Items.STICK;
			double angle = index * Math.PI * 2.0 / 5.0 + level.getRandom().nextDouble() * 0.35;
			double speed = 0.10 + level.getRandom().nextDouble() * 0.08;
			ItemEntity fragment = new ItemEntity(
					level,
					x + Math.cos(angle) * 0.35,
					y + level.getRandom().nextDouble() * 0.25,
					z + Math.sin(angle) * 0.35,
					new ItemStack(item),
					Math.cos(angle) * speed,
					0.14 + level.getRandom().nextDouble() * 0.08,
					Math.sin(angle) * speed);
			level.addFreshEntity(fragment);
		}
		level.playSound(null, x, y, z, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.2F, 0.62F);
		level.playSound(null, x, y, z, SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 1.0F, 0.7F);
		return true;
	}

	/**
	 * Matches the prefix of the boat item's registry path, so chest boats such as
	 * spruce_chest_boat map to spruce planks. Oak and any unmatched path fall back to oak planks.
	 */
	private static Item plankFor(Boat boat) {
		String boatId = BuiltInRegistries.ITEM.getKey(boat.getPickResult().getItem()).getPath();
		if (boatId.startsWith("spruce")) {
			return Items.SPRUCE_PLANKS;
		}
		if (boatId.startsWith("birch")) {
			return Items.BIRCH_PLANKS;
		}
		if (boatId.startsWith("jungle")) {
			return Items.JUNGLE_PLANKS;
		}
		if (boatId.startsWith("acacia")) {
			return Items.ACACIA_PLANKS;
		}
		if (boatId.startsWith("dark_oak")) {
			return Items.DARK_OAK_PLANKS;
		}
		if (boatId.startsWith("mangrove")) {
			return Items.MANGROVE_PLANKS;
		}
		if (boatId.startsWith("cherry")) {
			return Items.CHERRY_PLANKS;
		}
		if (boatId.startsWith("pale_oak")) {
			return Items.PALE_OAK_PLANKS;
		}
		if (boatId.startsWith("bamboo")) {
			return Items.BAMBOO_PLANKS;
		}
		return Items.OAK_PLANKS;
	}

	/**
	 * Horizontal speed is cut to 58% each tick. Downward speed is at least 0.09 with no blackout
	 * and 0.43 at full blackout. hurtMarked makes the server send the new velocity to the client.
	 */
	private static void pullUnderwater(ServerPlayer player, double blackout) {
		Vec3 velocity = player.getDeltaMovement();
		double downward = 0.09 + blackout * 0.34;
		player.setDeltaMovement(velocity.x * 0.58, Math.min(velocity.y, -downward), velocity.z * 0.58);
		player.hurtMarked = true;
	}

	private static void send(ServerPlayer player, OceanBoundaryStatePayload payload) {
		if (ServerPlayNetworking.canSend(player, OceanBoundaryStatePayload.TYPE)) {
			ServerPlayNetworking.send(player, payload);
		}
	}

	/**
	 * dangerTicks counts ticks beyond safe water before commitment, and sinkingTicks counts ticks
	 * after it. updateDistance refreshes the distance and protection fields.
	 */
	private static final class Exposure {
		private int dangerTicks;
		private int sinkingTicks;
		private double mainlandShoreDistance;
		private boolean beyondSafeWater;
		private boolean committed;
		private boolean boatBroken;
		private boolean protectedByAccess;
	}
}
