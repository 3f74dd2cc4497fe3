/*
 * Checks once per overworld day, in the first 20 ticks after dawn, whether to start a global
 * blizzard event. The check is skipped when config or the story arc service forbids automatic
 * events, or when a cold wave, heat wave or blizzard is already known to the event manager. If the
 * check goes ahead, the forecast turns global temperature and current blizzard intensity into a
 * chance and rolls it deterministically from world seed and day. A random source seeded the same
 * way picks the target temperature and duration. The lastCheckedDay field keeps this to one
 * evaluation per day, and server stop resets it.
 */
package dev.tellenex.climate;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventIntensity;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventRequest;
import dev.tellenex.events.EventTimings;
import dev.tellenex.story.StoryArcService;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

/** Rolls a deterministic blizzard chance for each not-yet-evaluated day. */
public final class BlizzardAutoScheduler {
	private static final long DAY_TICKS = 24_000L;
	/**
	 * The day is only evaluated while the clock is in these first ticks, so a day whose opening
	 * ticks are never observed is never rolled.
	 */
	private static final long DAWN_WINDOW_TICKS = 20L;

	private final EventManager events;
	private final WorldTemperatureService temperature;
	private final BlizzardStateService blizzard;
	private final BlizzardForecastService forecast;
	private final TellenexConfig.EventCore config;
	private final StoryArcService storyArcs;
	/**
	 * Long.MIN_VALUE can never equal a real day, so the first eligible day is always evaluated.
	 */
	private long lastCheckedDay = Long.MIN_VALUE;

	public BlizzardAutoScheduler(
			EventManager events,
			WorldTemperatureService temperature,
			BlizzardStateService blizzard,
			BlizzardForecastService forecast,
			TellenexConfig.EventCore config,
			StoryArcService storyArcs
	) {
		this.events = events;
		this.temperature = temperature;
		this.blizzard = blizzard;
		this.forecast = forecast;
		this.config = config;
		this.storyArcs = storyArcs;
	}

	public void registerCallbacks() {
		ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
		// Resetting on stop lets a later server run in the same JVM evaluate its current day
		// again.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> lastCheckedDay = Long.MIN_VALUE);
	}

	private void onEndServerTick(MinecraftServer server) {
		if (!config.allowAutomaticMinorEvents() || !config.allowRandomBlizzards()) return;
		if (!storyArcs.automaticManifestationsAllowed(server.overworld().getGameTime())) return;

		long dayTime = server.overworld().getOverworldClockTime();
		// floorDiv and floorMod split the clock into day and tick-of-day. For example, 48_010
		// gives day 2 and tick 10, which falls inside the window. Day 0 is excluded below.
		long day = Math.floorDiv(dayTime, DAY_TICKS);
		long timeOfDay = Math.floorMod(dayTime, DAY_TICKS);
		if (day < 1L || timeOfDay >= DAWN_WINDOW_TICKS || day == lastCheckedDay) return;
		// The day is recorded before the cold-event check and the roll, so a day that fails either
		// one is not retried on the remaining window ticks.
		lastCheckedDay = day;

		if (hasColdEvent()) return;
		double probability = forecast.probability(
				temperature.globalTemperatureCelsius(),
				blizzard.intensity()
		);
		if (!forecast.rollsBlizzard(server.overworld().getSeed(), day, probability)) return;

		// Seeding from world seed and day makes the target and duration repeatable for the same
		// day.
		RandomSource random = RandomSource.create(server.overworld().getSeed()
				^ (day * -3335678366873096957L));
		// The target falls in -18 to -33 °C, inside the range intensityForTargetTemperature
		// accepts. For example, a draw of 0.5 gives -25.5 °C and an intensity of 45.5 / 60 ≈
		// 0.758.
		double targetCelsius = -18.0D - random.nextDouble() * 15.0D;
		// The duration is 240 to 420 seconds. For example, 300 s is 6000 ticks, split into a
		// 1200-tick warning, 3600 ticks active and 1200 ticks of recovery.
		int durationSeconds = 240 + random.nextInt(181);
		long totalTicks = durationSeconds * 20L;
		long warningTicks = totalTicks / 5L;
		long recoveryTicks = totalTicks / 5L;
		EventRequest request = new EventRequest(
				BlizzardEventDefinition.ID,
				new EventArea.Global(),
				new EventIntensity(BlizzardEventDefinition
						.intensityForTargetTemperature(targetCelsius)),
				new EventTimings(0L, warningTicks,
						totalTicks - warningTicks - recoveryTicks, recoveryTicks)
		);
		// If the event manager rejects the request, the day is still marked as checked, so nothing
		// is retried.
		try {
			events.schedule(request, server.overworld().getGameTime());
		} catch (IllegalArgumentException | IllegalStateException ignored) {
			// A rejected schedule simply skips today's blizzard.
		}
	}

	private boolean hasColdEvent() {
		return events.snapshots().stream().anyMatch(event -> event.typeId()
				.equals("cold_wave")
				|| event.typeId().equals(BlizzardEventDefinition.ID)
				|| event.typeId().equals("heat_wave"));
	}
}
