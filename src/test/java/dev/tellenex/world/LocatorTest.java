/*
 * Tests the six island locator tools, both in play and through their models. Before each test, the
 * overworld clock is set to tick 1000, the weather is cleared, and the player stands at the spawn
 * facing south. Afterwards the weather, any story arc and the clock are restored. The play tests
 * give an item, use it and match the start of the printed action bar line. The model tests feed
 * positions, yaw, ticks and weather directly into the static reading functions.
 */
package dev.tellenex.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.testing.TellenexFixture;
import dev.tellenex.world.IslandLocatorModel.Direction;
import dev.tellenex.world.IslandLocatorModel.Reading;
import dev.tellenex.world.IslandLocatorModel.Signal;
import dev.tellenex.world.IslandLocatorModel.Turn;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.WeatherData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The locator tools' readings at the spawn, and their refusals. */
class LocatorTest {
    /**
     * These fields capture the clock and weather when the instance is built; JUnit builds one per
     * test by default. restore() puts them back so later tests see the world unchanged.
     */
    private long clock;
    private final WeatherData weather = TellenexFixture.server().overworld().getWeatherData();
    private final int[] weatherTimes = {weather.getClearWeatherTime(), weather.getRainTime()};
    private final boolean raining = weather.isRaining();

    @BeforeEach
    void standAtTheSpawnFacingSouthOnAClearMorning() {
        clock = TellenexFixture.server().overworld().getOverworldClockTime();
        // Tick 1000 is early daytime. A high rain time with clear weather keeps rain from starting
        // by itself during the test.
        setClock(1_000L);
        weather.setClearWeatherTime(0);
        weather.setRainTime(100_000);
        weather.setRaining(false);
        TellenexFixture.enter(":tp -239.5 73 820.5");
        TellenexFixture.player().setYRot(0.0F);
    }

    @AfterEach
    void restore() {
        weather.setClearWeatherTime(weatherTimes[0]);
        weather.setRainTime(weatherTimes[1]);
        weather.setRaining(raining);
        // Finishes the cold arc that the first tool test starts, then waits one tick before the
        // clock is put back.
        TellenexFixture.enter("/tellenex story arc finish", ":wait 1");
        setClock(clock);
    }

    @Test
    void eachToolPointsTheWayToItsIsland() {
        assertShown("Sun sighting: Slightly left, heading south-east", ":give tellenex:solar_sextant", ":use");
        assertShown("The mycelium is dry and unsteady. ", ":give tellenex:mycelial_locator", ":use");
        // The islet number is the current game-time period mod 5, plus one. At game time -1, for
        // example, floorDiv gives period -1 and floorMod gives 4, so the islet is 5, as the model
        // test below also expects.
        long period = Math.floorDiv(TellenexFixture.server().overworld().getGameTime(), CherryArchipelagoModel.SIGNAL_PERIOD_TICKS);
        assertShown("Islet " + (Math.floorMod(period, 5) + 1) + ": ", ":give tellenex:petal_compass", ":use");
        // The -20 passed to the arc start matches the finder's threshold: its model is active at
        // -20.0 but not at -19.9.
        assertShown("Cold trace: Right, heading north-west, signal: faint", "/tellenex story arc start cold -20",
                ":give tellenex:cryogenic_finder", ":use");
        // Tick 14000 lies within the resonator's active span of 13000 to 23000, so it now gives a
        // reading.
        setClock(14_000L);
        assertShown("Resonance: Left, heading north-east", ":give tellenex:white_resonator", ":use");
        // The echo is delayed: 99 ticks later it is still pending, and one more tick brings the
        // reply. At 20 ticks per second, 100 ticks is the 5.0 s shown.
        assertShown("Pulse sent. Waiting for the echo...", ":give tellenex:pale_echolocator", ":use");
        assertShown("Still waiting for the last echo.", ":wait 99", ":use");
        assertShown("Echo after 5.0 s: Behind you, heading north, signal: faint", ":wait 1");
        // Rain set directly on the weather data is picked up after a tick, and then the mycelial
        // locator gives a steadied bearing.
        weather.setRaining(true);
        assertShown("The rain steadies the mycelium. Right, heading west, signal: weak", ":wait 1", ":give tellenex:mycelial_locator", ":use");
    }

    @Test
    void theToolsRefuseAtNightUnderARoofInRainWhenTooWarmAndOutsideTheOverworld() {
        // At tick 1000 the resonator is outside its night span. The spawn is too warm for the
        // finder, because no cold arc is running in this test.
        assertShown("The resonator is silent in daylight.", ":give tellenex:white_resonator", ":use");
        assertShown("Too warm here for a reading.", ":give tellenex:cryogenic_finder", ":use");
        weather.setRaining(true);
        assertShown("Clouds hide the sun.", ":wait 1", ":give tellenex:solar_sextant", ":use");
        // Stone at y 75 sits just above the head of a player standing at y 73, covering the sky
        // for the sextant. It is removed again after the night check.
        assertShown("Something blocks the sky.", ":setblock -240 75 820 minecraft:stone", ":use");
        setClock(12_000L);
        assertShown("The sun is down.", ":use");
        TellenexFixture.enter(":setblock -240 75 820 minecraft:air");

        ServerPlayer player = TellenexFixture.player();
        MinecraftServer server = TellenexFixture.server();
        // Moves the player straight to the Nether. The finally block brings them back, so a
        // failing check does not leave later tests in the Nether.
        player.setLevel(server.getLevel(Level.NETHER));
        try {
            for (String tool : List.of("solar_sextant", "petal_compass", "mycelial_locator", "cryogenic_finder", "white_resonator", "pale_echolocator")) {
                assertShown("No signal here.", ":give tellenex:" + tool, ":use");
            }
        } finally {
            player.setLevel(server.overworld());
        }
    }

    @Test
    void aReadingTurnsWithTheYawAndWeakensWithDistance() {
        // The target is 100 blocks east of the player at yaw 0, which faces south. East then lies
        // to the left, and 100 blocks falls in the NEAR band.
        assertEquals(new Reading(Direction.EAST, Turn.LEFT, Signal.NEAR), IslandLocatorModel.reading(100.0, 0.0, 0.0, 0.0, 0.0F));
        // Yaw -90 faces the eastern target. At -105, 15 degrees off, the turn is still straight;
        // at -140, 50 degrees off, it is slight right; at -141 it is right. At yaw 320, which is
        // -40, the target is 50 degrees off and slightly left.
        assertEquals(Turn.STRAIGHT, IslandLocatorModel.reading(100.0, 0.0, 0.0, 0.0, -105.0F).turn());
        assertEquals(Turn.SLIGHT_RIGHT, IslandLocatorModel.reading(100.0, 0.0, 0.0, 0.0, -140.0F).turn());
        assertEquals(Turn.RIGHT, IslandLocatorModel.reading(100.0, 0.0, 0.0, 0.0, -141.0F).turn());
        assertEquals(Turn.BEHIND, IslandLocatorModel.reading(100.0, 0.0, 0.0, 0.0, 90.0F).turn());
        assertEquals(Turn.SLIGHT_LEFT, IslandLocatorModel.reading(100.0, 0.0, 0.0, 0.0, 320.0F).turn());
        assertEquals(Direction.NORTH_WEST, IslandLocatorModel.reading(-100.0, -100.0, 0.0, 0.0, 0.0F).direction());
        // 4000 is still WEAK while 4000.5 is FAINT, so the upper edge of the WEAK band is
        // inclusive.
        assertEquals(List.of(Signal.NEAR, Signal.STRONG, Signal.STABLE, Signal.WEAK, Signal.FAINT),
                List.of(250.0, 900.0, 2_200.0, 4_000.0, 4_000.5).stream()
                        .map(distance -> IslandLocatorModel.reading(0.0, distance, 0.0, 0.0, 0.0F).signal()).toList());
    }

    @Test
    void eachToolHasItsOwnConditionsAndTarget() {
        // Consistent with a 24000-tick day, 36500 is 12500 into its day and reads as night
        // whatever the flags, while -13000 is 11000 into its day and is refused only through its
        // false flag.
        assertEquals(SolarSextantModel.Availability.NIGHT, SolarSextantModel.availability(36_500L, false, true));
        assertEquals(SolarSextantModel.Availability.OBSTRUCTED, SolarSextantModel.availability(-13_000L, false, true));
        assertEquals(SolarSextantModel.Availability.CLOUDED, SolarSextantModel.availability(0L, true, true));
        assertEquals(SolarSextantModel.Availability.READY, SolarSextantModel.availability(11_999L, true, false));
        // The resonator is active from 13000 to 23000 inclusive. -1000 counts as active, matching
        // 23000 when negative ticks wrap by a 24000-tick day.
        assertTrue(WhiteResonatorModel.activeAt(13_000L) && WhiteResonatorModel.activeAt(23_000L) && WhiteResonatorModel.activeAt(-1_000L));
        assertFalse(WhiteResonatorModel.activeAt(12_999L) || WhiteResonatorModel.activeAt(23_001L));
        assertTrue(CryogenicFinderModel.active(-20.0));
        assertFalse(CryogenicFinderModel.active(-19.9));
        assertEquals(3, CherryArchipelagoModel.activeSignal(9_600L).index());
        assertEquals(5, CherryArchipelagoModel.activeSignal(-1L).index());
        assertEquals(24, PaleEchoModel.pulse(0.0, -5_700.0, 0.0F).delayTicks());
        assertEquals(74, PaleEchoModel.pulse(0.0, -1_700.0, 0.0F).delayTicks());
        assertEquals(100, PaleEchoModel.pulse(0.0, 5_000.0, 0.0F).delayTicks());
        // Rain gives the true bearing; dry air gives a false target that jumps every 200 ticks.
        Reading mushroom = IslandLocatorModel.reading(RemoteIslandType.MUSHROOM, 0.0, 0.0, 0.0F);
        // With rain, the mycelial reading equals the plain locator reading toward the mushroom
        // island from the same position and yaw.
        assertEquals(mushroom, MycelialLocatorModel.reading(0.0, 0.0, 0.0F, 5L, true).locatorReading());
        assertFalse(MycelialLocatorModel.reading(0.0, 0.0, 0.0F, 5L, false).rainStabilized());
        assertEquals(MycelialLocatorModel.reading(-3_700.0, 900.0, 0.0F, 0L, false), MycelialLocatorModel.reading(-3_700.0, 900.0, 0.0F, 199L, false));
        assertFalse(MycelialLocatorModel.reading(-3_700.0, 900.0, 0.0F, 199L, false).equals(MycelialLocatorModel.reading(-3_700.0, 900.0, 0.0F, 200L, false)));
    }

    private static void assertShown(String start, String... lines) {
        List<String> printed = TellenexFixture.enter(lines);
        // Only the start of an action bar line is matched, so a varying tail such as the signal
        // strength needs no exact text.
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("[action bar] " + start)), () -> start + " expected, got " + printed);
    }

    /**
     * Sets the overworld clock's total ticks through its registry entry. Day and night for these
     * tools follow this clock, which is separate from the game time read for the petal compass.
     */
    private static void setClock(long ticks) {
        MinecraftServer server = TellenexFixture.server();
        server.overworld().clockManager().setTotalTicks(
                server.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD), ticks);
    }
}
