/*
 * Tracks which storm and blood-rain events want overworld rain, mapping each event id to whether
 * it also wants thunder. The map is mirrored into saved data so requests survive restarts. require
 * records the weather seen before forcing rain. While any request remains, the level rains, with
 * thunder if any request asks for it. When the last request is released, the recorded weather is
 * restored. On server start, attach reconciles saved requests with ACTIVE events; on stop, all
 * state is dropped.
 */
package dev.tellenex.disasters;

import dev.tellenex.disasters.persistence.AtmosphericWeatherSavedData;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.WeatherData;

/** Owns overlapping storm and blood-rain weather requests, independent of block effects. */
public final class AtmosphericWeatherService {
  private final EventManager events;
  /**
   * Insertion-ordered; a true value means that event wants thunder.
   */
  private final Map<UUID, Boolean> requests = new LinkedHashMap<>();
  /**
   * Null when no server is running, in which case require and release do nothing.
   */
  private MinecraftServer server;
  private AtmosphericWeatherSavedData savedData;

  public AtmosphericWeatherService(EventManager events) {
    this.events = events;
  }

  public void registerCallbacks() {
    ServerLifecycleEvents.SERVER_STARTED.register(this::attach);
    ServerLifecycleEvents.SERVER_STOPPED.register(
        stopped -> {
          // Only clears state if the stopping server is the one attached.
          if (server == stopped) {
            server = null;
            requests.clear();
            savedData = null;
          }
        });
  }

  public void require(UUID eventId, boolean thunder) {
    if (server == null) {
      return;
    }
    ServerLevel level = server.overworld();
    // Weather is captured before rain is forced so that release has something to restore.
    savedData.capture(level.isRaining(), level.isThundering());
    requests.put(eventId, thunder);
    savedData.require(eventId, thunder);
    applyRequestedWeather(level);
  }

  public void release(UUID eventId) {
    if (server == null || savedData == null) {
      return;
    }
    requests.remove(eventId);
    savedData.release(eventId);
    ServerLevel level = server.overworld();
    // While others remain, thunder is re-evaluated: if a storm is released while blood_rain stays,
    // the level keeps rain but stops thundering.
    if (!requests.isEmpty()) {
      applyRequestedWeather(level);
      return;
    }
    if (savedData.captured()) {
      setWeather(level, savedData.previousRaining(), savedData.previousThundering());
    }
    // The capture is cleared once nothing needs rain, so the next first request records fresh
    // weather.
    savedData.clearCapture();
  }

  private void applyRequestedWeather(ServerLevel level) {
    boolean thunder = requests.values().stream().anyMatch(Boolean::booleanValue);
    setWeather(level, true, thunder);
  }

  public int activeRequests() {
    return requests.size();
  }

  private void attach(MinecraftServer started) {
    server = started;
    savedData =
        server
            .getDataStorage()
            .computeIfAbsent(AtmosphericWeatherSavedData.TYPE);
    Map<UUID, Boolean> active = new LinkedHashMap<>();
    for (EventSnapshot event : events.snapshots()) {
      // Only the ACTIVE phase counts; events in warning or recovery are not restored here.
      if (event.phase() != EventPhase.ACTIVE) {
        continue;
      }
      if (event.typeId().equals("storm")) {
        active.put(event.instanceId(), true);
      }
      if (event.typeId().equals("blood_rain")) {
        active.put(event.instanceId(), false);
      }
    }
    Set<UUID> activeIds =
        active.keySet().stream().collect(Collectors.toUnmodifiableSet());
    // Saved requests are reconciled against the ids found active before being copied into memory.
    savedData.retain(activeIds);
    requests.clear();
    requests.putAll(savedData.requests());
    // Active events absent from saved data get a capture and a request, as require would give
    // them.
    for (Map.Entry<UUID, Boolean> entry : active.entrySet()) {
      if (!requests.containsKey(entry.getKey())) {
        savedData.capture(server.overworld().isRaining(), server.overworld().isThundering());
        savedData.require(entry.getKey(), entry.getValue());
        requests.put(entry.getKey(), entry.getValue());
      }
    }
    if (!requests.isEmpty()) {
      applyRequestedWeather(server.overworld());
    } else if (savedData.captured()) {
      setWeather(server.overworld(), savedData.previousRaining(), savedData.previousThundering());
      savedData.clearCapture();
    }
  }

  private static void setWeather(ServerLevel level, boolean raining, boolean thundering) {
    WeatherData data = level.getWeatherData();
    // Sets all timers to 6000 ticks (five minutes at 20 ticks per second). The clear-weather timer
    // is zeroed while raining.
    data.setClearWeatherTime(raining ? 0 : 6000);
    data.setRainTime(6000);
    data.setThunderTime(6000);
    data.setRaining(raining);
    data.setThundering(thundering);
  }
}
