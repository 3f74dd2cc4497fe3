/*
 * Drives an endless night event on each phase change and tick. It pushes the event's
 * envelope-scaled intensity into HostileNightService as a threat, holds the overworld clock at
 * night during warning and active, and requests mob waves while active. Per-event state lives in
 * two maps keyed by instance id, one for the clock plan and one for reported status. Both are
 * dropped on a terminal phase, on remove, or when the server stops. registerCallbacks must run
 * before the clock is ever touched, because server stays null until a start is seen.
 */
package dev.tellenex.cosmos;

import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;

public final class EndlessNightService {
    private final HostileNightService hostileNight;
    private final Map<UUID, NightState> nightStates = new LinkedHashMap<>();
    private final Map<UUID, MutableStatus> statuses = new LinkedHashMap<>();
    private MinecraftServer server;

    public EndlessNightService(HostileNightService hostileNight) {
        this.hostileNight = hostileNight;
    }

    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(startedServer -> this.server = startedServer);
        ServerLifecycleEvents.SERVER_STOPPED.register(stoppedServer -> {
            if (server == stoppedServer) {
                server = null;
                nightStates.clear();
                statuses.clear();
            }
        });
    }

    /**
     * The threat is updated before loaded enemies are refreshed, so their modifiers match the new
     * phase at once; stored state is removed only after the terminal phase has withdrawn the
     * threat.
     */
    public void phaseChanged(EventSnapshot event, long gameTick) {
        updateThreat(event, gameTick);
        updateNight(event, gameTick);
        hostileNight.refreshLoadedEnemies();
        if (event.phase().isTerminal()) {
            nightStates.remove(event.instanceId());
            statuses.remove(event.instanceId());
        }
    }

    public void tick(EventSnapshot event, long gameTick) {
        updateThreat(event, gameTick);
        updateNight(event, gameTick);
        // Between phase changes, loaded enemies are re-synced every 20 ticks, which also renews
        // their short fire resistance.
        if (gameTick % 20L == 0L) {
            hostileNight.refreshLoadedEnemies();
        }
        if (event.phase() == EventPhase.ACTIVE) {
            // Spawn counts add up across waves; the status entry is created here if the clock
            // branch has not yet made it.
            int spawned = hostileNight.trySpawnWave(event.intensity().value(), gameTick);
            statuses.computeIfAbsent(event.instanceId(), ignored -> new MutableStatus()).spawnedMobs +=
                spawned;
        }
    }

    public void remove(UUID eventId) {
        hostileNight.remove(eventId);
        nightStates.remove(eventId);
        statuses.remove(eventId);
    }

    public Optional<Status> status(UUID eventId) {
        MutableStatus status = statuses.get(eventId);
        return status == null
            ? Optional.empty()
            : Optional.of(new Status(
                status.nightHeld,
                status.lockedDayTime,
                status.spawnedMobs
            ));
    }

    /**
     * In SCHEDULED the envelope is 0, which makes update drop any threat for this event.
     */
    private void updateThreat(EventSnapshot event, long gameTick) {
        if (event.phase().isTerminal()) {
            hostileNight.remove(event.instanceId());
            return;
        }
        hostileNight.update(
            event.instanceId(),
            EndlessNightModel.effectiveIntensity(event, gameTick),
            EndlessNightModel.MAXIMUM_STRENGTH_BONUS,
            EndlessNightModel.MAXIMUM_SPEED_BONUS
        );
    }

    private void updateNight(EventSnapshot event, long gameTick) {
        if (server == null || event.phase().isTerminal() || event.phase() == EventPhase.RECOVERY) {
            return;
        }
        if (event.phase() != EventPhase.WARNING && event.phase() != EventPhase.ACTIVE) {
            return;
        }

        ServerLevel level = server.overworld();
        // The plan is fixed on the first warning or active tick and records the clock time then,
        // the night target computed from it, and the game tick.
        NightState state = nightStates.computeIfAbsent(event.instanceId(), ignored -> {
            long startDayTime = level.getOverworldClockTime();
            return new NightState(
                startDayTime,
                MeteorShowerModel.nightTransitionTarget(startDayTime),
                gameTick
            );
        });

        if (event.phase() == EventPhase.WARNING) {
            long desiredTime = MeteorShowerModel.interpolatedNightTime(
                state.startDayTime,
                state.targetDayTime,
                Math.max(0L, gameTick - state.startedAtTick),
                EndlessNightModel.phaseEnvelope(event, gameTick)
            );
            // The clock only moves forward here, so a time already past the interpolated value is
            // left alone rather than rewound.
            if (desiredTime > level.getOverworldClockTime()) {
                setDayTime(desiredTime);
            }
            return;
        }

        // Long.MIN_VALUE marks an unlocked time. The lock is chosen once: the current time if it
        // is already night, otherwise the night target. It is then written every active tick, so
        // the night does not advance.
        if (state.lockedDayTime == Long.MIN_VALUE) {
            long currentDayTime = level.getOverworldClockTime();
            state.lockedDayTime = EndlessNightModel.isNight(currentDayTime)
                ? currentDayTime
                : MeteorShowerModel.nightTransitionTarget(currentDayTime);
        }
        setDayTime(state.lockedDayTime);
        MutableStatus status = statuses.computeIfAbsent(event.instanceId(), ignored -> new MutableStatus());
        status.nightHeld = true;
        status.lockedDayTime = state.lockedDayTime;
    }

    /**
     * The overworld clock holder is resolved from the registry on each call; getOrThrow throws if
     * it is absent.
     */
    private void setDayTime(long dayTime) {
        Holder<WorldClock> overworldClock = server.registryAccess()
            .lookupOrThrow(Registries.WORLD_CLOCK)
            .getOrThrow(WorldClocks.OVERWORLD);
        server.overworld().clockManager().setTotalTicks(overworldClock, dayTime);
    }

    private static final class NightState {
        private final long startDayTime;
        private final long targetDayTime;
        private final long startedAtTick;
        private long lockedDayTime = Long.MIN_VALUE;

        private NightState(long startDayTime, long targetDayTime, long startedAtTick) {
            this.startDayTime = startDayTime;
            this.targetDayTime = targetDayTime;
            this.startedAtTick = startedAtTick;
        }
    }

    private static final class MutableStatus {
        private boolean nightHeld;
        private long lockedDayTime;
        private long spawnedMobs;
    }

    public record Status(boolean nightHeld, long lockedDayTime, long spawnedMobs) {
    }
}
