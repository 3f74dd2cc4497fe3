/*
 * Applies an eclipse's effects from event snapshots. Each update pushes the enveloped intensity to
 * HostileNightService as a threat under the event's id, moves the overworld clock toward night,
 * and while ACTIVE tries to spawn waves. Night transitions are kept per event id, and the server
 * reference is captured on start and cleared on stop. Without a server, the clock is left alone
 * but threat updates still run, so registerCallbacks must be called before the server starts for
 * night to change.
 */
package dev.tellenex.cosmos;

import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;

public final class EclipseService {
    /**
     * Full-intensity bonuses handed to HostileNightService. They match the EclipseModel
     * multipliers 1 + 2i and 1 + 0.5i.
     */
    private static final double MAXIMUM_STRENGTH_BONUS = 2.0;
    private static final double MAXIMUM_SPEED_BONUS = 0.5;

    private final HostileNightService hostileNight;
    /**
     * Holds one entry per eclipse instance, from its first WARNING or ACTIVE update until remove
     * or server stop.
     */
    private final Map<UUID, NightTransition> nightTransitions = new LinkedHashMap<>();
    private MinecraftServer server;

    public EclipseService(HostileNightService hostileNight) {
        this.hostileNight = hostileNight;
    }

    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(startedServer -> this.server = startedServer);
        ServerLifecycleEvents.SERVER_STOPPED.register(stoppedServer -> {
            // State is cleared only when the stopping server is the one recorded, so stopping some
            // other server does not wipe it.
            if (this.server == stoppedServer) {
                this.server = null;
                this.nightTransitions.clear();
            }
        });
    }

    public void phaseChanged(EventSnapshot event, long gameTick) {
        updateThreat(event, gameTick);
        updateNight(event, gameTick);
        // Refreshing on every phase change applies the new threat level at once instead of waiting
        // for the next 20-tick refresh in tick.
        hostileNight.refreshLoadedEnemies();
    }

    public void tick(EventSnapshot event, long gameTick) {
        updateThreat(event, gameTick);
        updateNight(event, gameTick);
        // Enemies are refreshed once every 20 game ticks. Waves use the raw intensity, which
        // equals the visual intensity while ACTIVE because the envelope is 1 then.
        if (gameTick % 20L == 0L) {
            hostileNight.refreshLoadedEnemies();
        }
        if (event.phase() == EventPhase.ACTIVE) {
            hostileNight.trySpawnWave(event.intensity().value(), gameTick);
        }
    }

    public void remove(UUID eventId) {
        hostileNight.remove(eventId);
        nightTransitions.remove(eventId);
    }

    private void updateThreat(EventSnapshot event, long gameTick) {
        // Terminal phases remove the threat instead of updating it, so no further bonus applies
        // after completion or cancellation.
        if (event.phase().isTerminal()) {
            hostileNight.remove(event.instanceId());
            return;
        }
        hostileNight.update(
                event.instanceId(),
                EclipseModel.visualIntensity(event, gameTick),
                MAXIMUM_STRENGTH_BONUS,
                MAXIMUM_SPEED_BONUS
        );
    }

    private void updateNight(EventSnapshot event, long gameTick) {
        if (server == null || event.phase().isTerminal()) {
            return;
        }
        NightTransition existing = nightTransitions.get(event.instanceId());
        if (existing == null) {
            // A transition starts only in WARNING or ACTIVE. A first update in SCHEDULED or
            // RECOVERY leaves the clock untouched.
            if (event.phase() != EventPhase.WARNING && event.phase() != EventPhase.ACTIVE) {
                return;
            }
            // The start time is captured once, so later ticks interpolate from a fixed origin
            // rather than from the already-advanced clock.
            long startDayTime = server.overworld().getOverworldClockTime();
            existing = new NightTransition(
                    startDayTime,
                    MeteorShowerModel.nightTransitionTarget(startDayTime),
                    gameTick
            );
            nightTransitions.put(event.instanceId(), existing);
        }
        // WARNING interpolates toward the target by the phase envelope. ACTIVE and RECOVERY use
        // the target itself, so once it is reached the forward-only check below makes further
        // updates do nothing.
        long desiredTime = event.phase() == EventPhase.WARNING
                ? MeteorShowerModel.interpolatedNightTime(
                existing.startDayTime(),
                existing.targetDayTime(),
                Math.max(0L, gameTick - existing.startedAtTick()),
                EclipseModel.phaseEnvelope(event, gameTick)
        )
                : existing.targetDayTime();
        ServerLevel level = server.overworld();
        // Time only moves forward towards the night target
        if (desiredTime <= level.getOverworldClockTime()) {
            return;
        }
        // The overworld clock holder is resolved from the registry each time, and getOrThrow fails
        // if the entry is absent.
        Holder<WorldClock> overworldClock = server.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK)
                .getOrThrow(WorldClocks.OVERWORLD);
        level.clockManager().setTotalTicks(overworldClock, desiredTime);
    }

    private record NightTransition(long startDayTime, long targetDayTime, long startedAtTick) {
    }
}
