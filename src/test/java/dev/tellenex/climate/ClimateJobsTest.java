/*
 * Drives the climate features end to end through the test fixture: each test types commands as the
 * player would, waits game ticks, then checks the client's climate state, server effects, block
 * states or printed action-bar and screen lines. Each test starts from the same teleport, and the
 * teardown finishes any story arc, waits, resets the body to a normal state, strips effects and
 * heals, so cold, heat or collapse from one test cannot leak into the next. Tests that place
 * blocks remove them again at the end, either by placing air or by writing back recorded states.
 */
package dev.tellenex.climate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.client.TellenexClient;
import dev.tellenex.network.ClimateStatePayload;
import dev.tellenex.testing.TellenexFixture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Body temperature, thermometers, the ice pack and the frozen surface, run as the player does. */
class ClimateJobsTest {
    /**
     * Pulls the 36-character event id (hex digits and hyphens) out of a printed line such as "(id
     * <uuid>)"; eventId reads group 1.
     */
    private static final Pattern ID = Pattern.compile("\\(id ([0-9a-f-]{36})\\)");

    @BeforeEach
    void standAtTheSpawn() {
        // A fixed position means every offset taken from the player's feet lands on the same spot
        // each run.
        TellenexFixture.enter(":tp -239.5 73 820.5");
    }

    @AfterEach
    void warmUp() {
        // Finishing the arc and then waiting 300 ticks lets the world temperature settle before
        // the body state is overwritten.
        TellenexFixture.enter("/tellenex story arc finish", ":wait 300");
        ServerPlayer player = TellenexFixture.player();
        // Sets a body of 37.0 with both counters at zero and the flag off, so heat built up or a
        // collapse set in one test does not carry over.
        Tellenex.runtime().context().services().require(PlayerClimateStateService.class).update(player.getUUID(), 37.0, 0, 0, false);
        // List.copyOf takes a snapshot, so removeEffect does not change the collection while it is
        // being walked.
        List.copyOf(player.getActiveEffects()).forEach(effect -> player.removeEffect(effect.getEffect()));
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void aColdWaveChillsTheBodyWithFreezingAndACampfireWarmsItOnServerAndClient() {
        BlockPos feet = TellenexFixture.player().blockPosition();
        // A cold arc at 20 in its crisis phase, then a cold wave; the start line carries the event
        // id that is needed to stop the wave later.
        TellenexFixture.enter("/tellenex story arc start cold 20", "/tellenex story arc phase crisis");
        String wave = eventId(TellenexFixture.enter("/tellenex events start cold_wave 5 60"));
        // 600 ticks gives the body time to fall below 35.5 and for freezing to be applied.
        TellenexFixture.enter(":wait 600");
        // Reads the state the client received, so the check covers syncing to the client as well
        // as the server's model.
        double chilled = TellenexClient.climateState().current().orElseThrow().bodyCelsius();
        assertTrue(chilled < 35.5, () -> "body " + chilled);
        assertTrue(TellenexFixture.player().hasEffect(TellenexEffects.FREEZING));

        // The campfire goes two blocks east of the feet; 400 ticks lets the body warm by more than
        // half a degree.
        TellenexFixture.enter(":setblock " + (feet.getX() + 2) + " " + feet.getY() + " " + feet.getZ() + " minecraft:campfire", ":wait 400");
        ClimateStatePayload warmed = TellenexClient.climateState().current().orElseThrow();
        assertEquals("campfire", warmed.heatSourceId());
        assertTrue(warmed.bodyCelsius() > chilled + 0.5, () -> "body " + chilled + " -> " + warmed.bodyCelsius());

        // The rollback stop and the air block put the world back the way the test found it.
        TellenexFixture.enter("/tellenex events stop " + wave + " rollback",
                ":setblock " + (feet.getX() + 2) + " " + feet.getY() + " " + feet.getZ() + " minecraft:air");
    }

    @Test
    void thermometersReadTheAirAndTheBlockOpensItsScreen() {
        BlockPos feet = TellenexFixture.player().blockPosition();
        String block = (feet.getX() + 1) + " " + feet.getY() + " " + feet.getZ();
        TellenexFixture.enter(":wait 20");
        // The plain thermometer prints only the air temperature, which is 18.0 at this spot when
        // no arc is running.
        assertTrue(TellenexFixture.enter(":give tellenex:thermometer", ":use").contains("[action bar] Temperature: +18.0 °C"));
        assertTrue(TellenexFixture.enter(":give tellenex:advanced_thermometer", ":use")
                .contains("[action bar] Air: +18.0 °C, feels like: +18.0 °C, body: +37.0 °C, body target: +37.0 °C"));

        // Places the block one east, uses it, waits one tick for the screen to open, then dumps
        // the screen's text lines.
        List<String> screen = TellenexFixture.enter(":setblock " + block + " tellenex:thermometer_block", ":useon " + block, ":wait 1", ":screen");
        assertTrue(screen.containsAll(List.of("[screen] Thermometer", "[screen] Temperature: +18.0 °C", "[screen] Blizzard chance: 0%",
                "[screen] No blizzard")), screen::toString);
        // Closes the client screen so it does not stay open into later tests.
        TellenexFixture.host().client().setScreen(null);
        TellenexFixture.enter(":setblock " + block + " minecraft:air");
    }

    @Test
    void severeHeatCollapsesThePlayerAndAnIcePackCoolsThemBackUp() {
        ServerPlayer player = TellenexFixture.player();
        PlayerClimateStateService climate = Tellenex.runtime().context().services().require(PlayerClimateStateService.class);
        // Invulnerability keeps heat damage from killing the player before the collapse can be
        // checked.
        player.setInvulnerable(true);
        TellenexFixture.enter("/tellenex story arc start heat 45", "/tellenex story arc phase crisis");
        // Seeds a 39.0 body with the heat counter already at its cap, so the collapse follows
        // within 20 ticks instead of waiting for exposure to build up.
        climate.update(player.getUUID(), 39.0, 0, HeatCollapseModel.MAXIMUM_COLLAPSE_TICKS, false);

        assertTrue(TellenexFixture.enter(":wait 20").contains("[action bar] You collapse from the heat."));
        assertTrue(climate.state(player.getUUID()).heatCollapsed());
        assertTrue(player.hasPose(Pose.SITTING));

        TellenexFixture.enter(":give tellenex:ice_pack", ":use", ":wait 20");
        // The ice pack starts cooling at its full duration; 20 ticks have passed, so the time left
        // is DURATION_TICKS - 20.
        assertEquals(CoolingEffectModel.DURATION_TICKS - 20, player.getEffect(TellenexEffects.COOLING).getDuration());
        assertFalse(climate.state(player.getUUID()).heatCollapsed());
        assertTrue(player.hasPose(Pose.STANDING));
        player.setInvulnerable(false);
    }

    @Test
    void waterFreezesToTrackedIceUnderGrowingSnowAHeatZoneThawsItAndWarmthMeltsTheSnow() {
        // The pond sits four blocks east and the spare four blocks west, both six blocks south and
        // one below the feet; five positions are recorded and written back at the end.
        ServerLevel level = (ServerLevel) TellenexFixture.player().level();
        BlockPos feet = TellenexFixture.player().blockPosition();
        BlockPos pond = feet.offset(4, -1, 6);
        BlockPos spare = feet.offset(-4, -1, 6);
        Map<BlockPos, BlockState> original = new HashMap<>();
        for (BlockPos position : List.of(pond, pond.above(), pond.offset(2, 1, 0), spare, spare.above())) {
            original.put(position, level.getBlockState(position));
        }
        // The spare is made plain ice with a torch on it, then a cold arc at -20 runs for 5000
        // ticks to freeze the pond and let snow build up on it.
        TellenexFixture.enter(set(pond, "minecraft:water"), set(spare, "minecraft:ice"), set(spare.above(), "minecraft:torch"),
                "/tellenex story arc start cold -20", "/tellenex story arc phase crisis", ":wait 5000");
        assertTrue(level.getBlockState(pond).is(Blocks.ICE));
        // Ice frozen by the climate is tracked, unlike the spare, which was placed by command.
        assertTrue(ClimateIceTracker.preventsVanillaMelt(level, pond));
        int layers = level.getBlockState(pond.above()).getValue(SnowLayerBlock.LAYERS);
        assertTrue(layers >= 2, () -> layers + " layers");
        // getHeight gives the first free y above the column, so minus one is the topmost block six
        // blocks north of the feet, which should be a snow layer.
        BlockPos snow = new BlockPos(feet.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING, feet.getX(), feet.getZ() - 6) - 1, feet.getZ() - 6);
        assertTrue(level.getBlockState(snow).is(Blocks.SNOW));

        // Lit by a torch, tracked ice keeps its vanilla random tick from melting it; the untracked spare melts.
        TellenexFixture.enter(set(pond.above(), "minecraft:torch"));
        // Calling randomTick directly gives each ice block exactly one tick, so the outcome does
        // not hang on when random ticks happen to land.
        level.getBlockState(pond).randomTick(level, pond, level.getRandom());
        level.getBlockState(spare).randomTick(level, spare, level.getRandom());
        assertTrue(level.getBlockState(pond).is(Blocks.ICE));
        assertTrue(level.getBlockState(spare).is(Blocks.WATER));

        // A campfire two east and one up from the pond forms the heat zone; after 400 ticks the
        // tracked ice is water again and no longer tracked.
        TellenexFixture.enter(set(pond.offset(2, 1, 0), "minecraft:campfire"), ":wait 400");
        assertTrue(level.getBlockState(pond).is(Blocks.WATER));
        assertFalse(ClimateIceTracker.preventsVanillaMelt(level, pond));

        // Raising the arc to 20 for 200 ticks melts the surface snow down to air.
        TellenexFixture.enter("/tellenex story arc temperature 20", ":wait 200");
        assertTrue(level.getBlockState(snow).isAir());

        // Flag 3 updates neighbours and sends the change to clients, as vanilla setBlock does.
        original.forEach((position, state) -> level.setBlock(position, state, 3));
    }

    private static String set(BlockPos position, String block) {
        return ":setblock " + position.getX() + " " + position.getY() + " " + position.getZ() + " " + block;
    }

    /**
     * Fails the test with all the printed lines when no line carries an id.
     */
    private static String eventId(List<String> printed) {
        return printed.stream().map(ID::matcher).filter(Matcher::find).findFirst()
                .orElseThrow(() -> new AssertionError("no event started: " + printed)).group(1);
    }
}
