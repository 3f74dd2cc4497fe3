/*
 * Runs the world effects of a storm event: rain through the shared weather service, a sea danger
 * bonus on the ocean boundary, a capped copy of the event for the flood service, and periodic
 * visual-only lightning near an exposed player. phaseChanged acquires these on entering ACTIVE and
 * releases them on RECOVERY or a terminal phase. tick refreshes them while intensity is positive,
 * and stop releases everything and rolls the flood back. lastLightningTicks and the server
 * reference are the only state shared across calls.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventAreaModel;
import dev.tellenex.events.EventIntensity;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.StopMode;
import dev.tellenex.world.OceanBoundaryService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.levelgen.Heightmap;

/** Owns atmospheric presentation, controlled visual lightning, and flood coordination for storms. */
public final class StormService {
	private final FloodService flood;
	private final OceanBoundaryService ocean;
	private final AtmosphericWeatherService weather;
	/**
	 * Game tick of the last lightning strike for each event instance.
	 */
	private final Map<UUID, Long> lastLightningTicks = new LinkedHashMap<>();
	private MinecraftServer server;

	public StormService(FloodService flood, OceanBoundaryService ocean, AtmosphericWeatherService weather) {
		this.flood = flood;
		this.ocean = ocean;
		this.weather = weather;
	}

	public void registerCallbacks() {
		ServerLifecycleEvents.SERVER_STARTED.register(started -> server = started);
		ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> {
			if (server == stopped) {
				server = null;
				lastLightningTicks.clear();
			}
		});
	}

	/**
	 * ACTIVE seeds the lightning timer only if it is absent, so re-entering the phase does not
	 * reset it.
	 */
	public void phaseChanged(EventSnapshot event, long gameTick) {
		if (event.phase() == EventPhase.ACTIVE) {
			weather.require(event.instanceId(), true);
			flood.phaseChanged(limitedFlood(event));
			lastLightningTicks.putIfAbsent(event.instanceId(), gameTick);
		} else if (event.phase() == EventPhase.RECOVERY || event.phase().isTerminal()) {
			weather.release(event.instanceId());
			ocean.removeEventDangerBonus(event.instanceId());
			flood.phaseChanged(limitedFlood(event));
			lastLightningTicks.remove(event.instanceId());
		}
	}

	public void tick(EventSnapshot event, long gameTick) {
		if (server == null || event.phase().isTerminal()) {
			return;
		}
		double intensity = AtmosphericEventModel.visualIntensity(event, gameTick);
		if (intensity <= 0.0) {
			return;
		}
		// The danger bonus is refreshed on every tick with positive visual intensity, in any
		// non-terminal phase.
		ocean.setEventDangerBonus(event.instanceId(), AtmosphericEventModel.stormSeaDangerBonus(event, gameTick));
		if (event.phase() != EventPhase.ACTIVE) {
			return;
		}
		// Weather and flood are refreshed only while ACTIVE; weather is re-required on every tick.
		weather.require(event.instanceId(), true);
		flood.tick(limitedFlood(event), gameTick);
		// Without a recorded tick (a storm restored in ACTIVE after a restart), the current tick is
		// stored, so the first strike waits a full lightning interval.
		long previous = lastLightningTicks.computeIfAbsent(event.instanceId(), id -> gameTick);
		// A strike happens only once the interval from AtmosphericEventModel has passed, and that
		// tick becomes the new reference point.
		if (gameTick - previous >= AtmosphericEventModel.lightningIntervalTicks(intensity)) {
			lastLightningTicks.put(event.instanceId(), gameTick);
			spawnControlledLightning(event);
		}
	}

	public void stop(UUID eventId) {
		weather.release(eventId);
		ocean.removeEventDangerBonus(eventId);
		// The flood is always rolled back, whatever stop mode the event used.
		flood.stop(eventId, StopMode.ROLLBACK);
		lastLightningTicks.remove(eventId);
	}

	/**
	 * At most one bolt is spawned per call: it goes to the first player in list order who is in
	 * the overworld, inside the area and under open sky, and whose chosen column passes the
	 * checks.
	 */
	private void spawnControlledLightning(EventSnapshot event) {
		ServerLevel level = server.overworld();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			String dimension = player.level().dimension().identifier().toString();
			if (player.level() != level || !EventAreaModel.contains(event.area(), dimension, player.getX(), player.getZ())
					|| !level.canSeeSky(player.blockPosition())) {
				continue;
			}
			// Keep the strike visible while only touching columns in already loaded chunks.
			double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
			// Example: the strike lands 18 to 40 blocks from the player, in a random direction.
			double distance = 18.0 + player.getRandom().nextDouble() * 22.0;
			int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
			int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
			BlockPos column = new BlockPos(x, player.getBlockY(), z);
			// Columns whose chunk is not already loaded, or that fall outside the area, are
			// skipped, and the next player is tried instead.
			if (level.getChunkSource().getChunkNow(column.getX() >> 4, column.getZ() >> 4) == null
					|| !EventAreaModel.contains(event.area(), dimension, x, z)) {
				continue;
			}
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			BlockPos strike = new BlockPos(x, y, z);
			if (!level.canSeeSky(strike)) {
				continue;
			}
			LightningBolt bolt = new LightningBolt(EntityTypes.LIGHTNING_BOLT, level);
			// A visual-only bolt shows the flash but does not ignite blocks or damage entities.
			bolt.setVisualOnly(true);
			bolt.setPos(strike.getX() + 0.5, strike.getY(), strike.getZ() + 0.5);
			level.addFreshEntity(bolt);
			return;
		}
	}

	/**
	 * Every field is copied unchanged except the intensity, which is replaced by
	 * stormFloodIntensity.
	 */
	private static EventSnapshot limitedFlood(EventSnapshot event) {
		// Same snapshot, with the flood intensity capped to what a storm may drive.
		return new EventSnapshot(event.instanceId(), event.typeId(), event.phase(), event.area(),
				new EventIntensity(AtmosphericEventModel.stormFloodIntensity(event)), event.timings(),
				event.createdAtTick(), event.phaseStartedAtTick(), event.phaseEndsAtTick());
	}
}
