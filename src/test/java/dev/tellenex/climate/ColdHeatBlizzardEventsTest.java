/*
 * Runs cold wave, heat wave and blizzard events through the module's commands and services, and
 * checks how their temperature modifiers add up, what the climate status prints, and how each
 * modifier leaves on stop or expiry. The third test builds its own EventManager and blizzard
 * scheduler on a config that allows random blizzards, and moves the overworld clock to dawn to
 * check the once-a-day roll and that a running cold event blocks it. Events are stopped again in
 * finally blocks, and the clock is only moved forward, so the time of day is restored without
 * running it back.
 */
package dev.tellenex.climate;

import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static dev.tellenex.testing.TellenexFixture.startEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.core.TellenexConfig;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventIntensity;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventRequest;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.EventTimings;
import dev.tellenex.events.InMemoryEventStateRepository;
import dev.tellenex.events.StopMode;
import dev.tellenex.network.EventSyncPublisher;
import dev.tellenex.story.StoryArcService;
import dev.tellenex.testing.TellenexFixture;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.WorldClocks;

import org.junit.jupiter.api.Test;

class ColdHeatBlizzardEventsTest {
    @Test
    void aColdWaveUnderAColdArcLowersTheWorldTemperatureAnnouncesItAndRestoresItOnStop() {
        TellenexFixture.enter("/tellenex story arc start cold 20");
        // startEvent returns the UUID of the started event, which the stop commands need.
        UUID id = startEvent("/tellenex events start cold_wave -10 15");
        try {
            // Under a cold arc at 20, a wave to -10 makes a modifier of -30, the gap between the
            // two.
            assertPrinted(TellenexFixture.enter(":wait 100"), ": -10.0 °C");
            assertPrinted(TellenexFixture.enter("/tellenex climate status"), "World temperature: -10.00 °C, modifier: -30.00 °C");

            // Even a keep stop takes the wave's modifier away, putting the world back at the arc's
            // +20.
            assertPrinted(TellenexFixture.enter("/tellenex events stop " + id + " keep"), ": +20.0 °C");
            assertPrinted(TellenexFixture.enter("/tellenex climate status"), "World temperature: 20.00 °C, modifier: 0.00 °C");
        } finally {
            TellenexFixture.enter("/tellenex events stop " + id + " keep", "/tellenex story arc finish");
        }
    }

    @Test
    void concurrentWavesSumTheirModifiersAndEachLeavesWhenItEnds() {
        // An intensity above 50 is rejected by the command's argument check, so no heat wave
        // starts from this line.
        assertPrinted(TellenexFixture.enter("/tellenex events start heat_wave 55 15"), "Double must not be more than 50.0, found 55.0");
        UUID heat = startEvent("/tellenex events start heat_wave 35 15");
        UUID blizzard = startEvent("/tellenex events start blizzard -10 15");
        try {
            TellenexFixture.enter(":wait 100");
            // The expected -15 is the heat wave's +15 plus the blizzard's -30.
            assertEquals(15.0 - 30.0, service(WorldTemperatureService.class).globalModifierCelsius(), 1e-9);
            assertEquals(0.5, service(BlizzardStateService.class).intensity(), 1e-9);

            // A rollback stop removes only the blizzard: its intensity drops to 0 while the heat
            // wave's +15 stays.
            TellenexFixture.enter("/tellenex events stop " + blizzard + " rollback");
            assertEquals(0.0, service(BlizzardStateService.class).intensity());
            assertEquals(15.0, service(WorldTemperatureService.class).globalModifierCelsius(), 1e-9);

            // The heat wave runs out on its own (300 ticks in all) and takes its modifier with it.
            TellenexFixture.enter(":wait 240");
            // 100 + 240 ticks have passed since the start, more than the heat wave's 300, so it is
            // gone from the module's manager.
            assertTrue(service(EventManager.class).snapshots().stream().noneMatch(event -> event.instanceId().equals(heat)));
            assertEquals(0.0, service(WorldTemperatureService.class).globalModifierCelsius());
        } finally {
            TellenexFixture.enter("/tellenex events stop " + heat + " keep", "/tellenex events stop " + blizzard + " keep");
        }
    }

    @Test
    void theBlizzardSchedulerRollsOnceAtDawnOnlyWhenTheConfigAllowsAndNoColdEventRuns() {
        // Saved so the time of day can be restored at the end.
        long clockBefore = TellenexFixture.server().overworld().getOverworldClockTime();
        // A separate manager with in-memory state and no sync keeps the events scheduled here out
        // of the module's own manager.
        EventManager ownEvents = new EventManager(8, Tellenex.runtime().context().services(), EventSyncPublisher.noop(), new InMemoryEventStateRepository());
        ownEvents.registerDefinition(new BlizzardEventDefinition());
        ownEvents.registerDefinition(new ColdWaveEventDefinition());
        // A blizzard still blowing makes the forecast certain, so the roll does not hang on the seed.
        BlizzardStateService blowing = new BlizzardStateService();
        blowing.update(UUID.randomUUID(), 0.5);
        // A blizzard is recorded as blowing in this private service only, so the module's own
        // blizzard state is left untouched.
        new BlizzardAutoScheduler(ownEvents, service(WorldTemperatureService.class), blowing, new BlizzardForecastService(true),
                new TellenexConfig.EventCore(20, 8, false, true, true, false, false), service(StoryArcService.class)).registerCallbacks();

        skipToNextDawn();
        // One tick after dawn gives the scheduler its roll.
        TellenexFixture.enter(":wait 1");
        List<EventSnapshot> scheduled = ownEvents.snapshots();
        assertEquals(1, scheduled.size());
        // The rolled blizzard's target must fall between -33 and -18.
        double target = BlizzardEventDefinition.targetTemperatureCelsius(scheduled.getFirst());
        assertTrue(target <= -18.0 && target >= -33.0, () -> "target " + target);
        // The module's own scheduler runs on the default config, which allows no random blizzards.
        assertTrue(service(EventManager.class).snapshots().stream().noneMatch(event -> event.typeId().equals(BlizzardEventDefinition.ID)));

        // One roll a day: the rest of the dawn window schedules nothing, though none runs now.
        ownEvents.stop(scheduled.getFirst().instanceId(), StopMode.KEEP_CHANGES, 0);
        TellenexFixture.enter(":wait 18");
        assertTrue(ownEvents.snapshots().isEmpty());

        // A cold wave with very long timings stays running through the next dawn.
        ownEvents.schedule(new EventRequest(ColdWaveEventDefinition.ID, new EventArea.Global(),
                new EventIntensity(0.5), new EventTimings(0, 0, 1_000_000, 0)), 0);
        skipToNextDawn();
        TellenexFixture.enter(":wait 19");
        // Only the cold wave is listed: the scheduler added no blizzard while a cold event runs.
        assertEquals(List.of(ColdWaveEventDefinition.ID), ownEvents.snapshots().stream().map(EventSnapshot::typeId).toList());
        skipToTimeOfDay(clockBefore);
    }

    private static void skipToNextDawn() {
        long now = TellenexFixture.server().overworld().getOverworldClockTime();
        // Jumps to the start of the next day; for now = 30000, floorMod gives 6000 and the clock
        // is set to 48000, and at exactly 24000 it still moves on to 48000.
        setClock(now + 24_000L - Math.floorMod(now, 24_000L));
    }

    /** Moves the clock on to the time of day that {@code clock} shows; the clock never runs back. */
    private static void skipToTimeOfDay(long clock) {
        long now = TellenexFixture.server().overworld().getOverworldClockTime();
        // For now = 30000 and clock = 1000, floorMod(-29000, 24000) is 19000, giving 49000, which
        // shows 1000 as its time of day.
        setClock(now + Math.floorMod(clock - now, 24_000L));
    }

    private static void setClock(long ticks) {
        MinecraftServer server = TellenexFixture.server();
        // Sets the overworld clock's total ticks through the clock manager, looking the clock up
        // in the world clock registry.
        server.clockManager().setTotalTicks(server.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD), ticks);
    }

    private static <T> T service(Class<T> type) {
        return Tellenex.runtime().context().services().require(type);
    }

}
