/*
 * Checks the storm disaster end to end on the running test server, with helpers from
 * DisasterSteps. The first test starts a storm and checks weather, sea danger and a capped flood
 * while it is ACTIVE, then checks each is put back once it is COMPLETED. The second test restarts
 * the server mid-storm and checks that lightning strikes again. World values the storm changes are
 * saved before the event and put back at the end, so later tests see the world they expect.
 */
package dev.tellenex.disasters;

import static dev.tellenex.disasters.DisasterSteps.arc;
import static dev.tellenex.disasters.DisasterSteps.enter;
import static dev.tellenex.disasters.DisasterSteps.entities;
import static dev.tellenex.disasters.DisasterSteps.overworld;
import static dev.tellenex.disasters.DisasterSteps.phase;
import static dev.tellenex.disasters.DisasterSteps.setBlock;
import static dev.tellenex.testing.TellenexFixture.startEvent;
import static dev.tellenex.disasters.DisasterSteps.surfaceNearPlayer;
import static dev.tellenex.disasters.DisasterSteps.within;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.events.EventPhase;
import dev.tellenex.testing.TellenexFixture;
import dev.tellenex.world.OceanBoundaryService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StormTest {
    @AfterEach
    void cleanUp() {
        // Runs after every test, pass or fail, so the next test starts from shared helper state
        // left clean.
        DisasterSteps.cleanUp();
    }

    @Test
    void anActiveStormBringsThunderLightningSeaDangerAndACappedFloodAndReleasesThemAfter() {
        ServerLevel level = overworld();
        BlockPos source = surfaceNearPlayer(3);
        BlockState ground = level.getBlockState(source);
        // A water source on the surface near the player is where the flood rises from; the block
        // it replaces is kept in ground and restored at the end.
        setBlock(source, Blocks.WATER.defaultBlockState());
        // Weather and sea danger are read before the storm so the COMPLETED checks can compare
        // against them.
        boolean raining = level.isRaining();
        boolean thundering = level.isThundering();
        double danger = ocean().dangerStrength();
        // A known base of 0.5 makes the active danger exactly 0.5 plus the storm bonus, whatever
        // the world had before.
        enter("/tellenex world ocean danger 0.5");
        arc("meteor", "crisis");
        UUID id = startEvent("/tellenex events start storm 1 15");

        // The phase and weather checks that follow need the storm to have reached ACTIVE after 140
        // ticks of waiting.
        enter(":wait 140");
        assertEquals(EventPhase.ACTIVE, phase(id));
        assertTrue(level.isRaining() && level.isThundering());
        // Intensity 1 gives the full bonus; the 1e-9 tolerance absorbs rounding in the double sum.
        assertEquals(0.5 + AtmosphericEventModel.STORM_MAXIMUM_SEA_DANGER_BONUS, ocean().dangerStrength(), 1e-9);
        // Intensity 1 drives a flood capped at 0.15, which rises 2 blocks.
        assertTrue(level.getBlockState(source.above(2)).is(Blocks.WATER));
        // Water two blocks up but not three shows the flood stopped at its cap.
        assertFalse(level.getBlockState(source.above(3)).is(Blocks.WATER));
        // Active from tick 60 to 240, with a strike tried every 50 ticks.
        assertTrue(within(100, DisasterSteps::visualLightning));

        // With 340 ticks waited in all, the storm has run past its active end and completed.
        enter(":wait 200");
        assertEquals(EventPhase.COMPLETED, phase(id));
        assertEquals(raining, level.isRaining());
        assertEquals(thundering, level.isThundering());
        assertEquals(0.5, ocean().dangerStrength(), 1e-9);
        // The flood water above the source is removed, not left standing.
        assertTrue(level.getBlockState(source.above()).isAir());
        // Restoring the block and the danger value undoes this test's own changes to the shared
        // world.
        setBlock(source, ground);
        enter("/tellenex world ocean danger " + danger);
    }

    @Test
    void aStormRestoredActiveAfterARestartStrikesLightningAgain() {
        arc("meteor", "crisis");
        UUID id = startEvent("/tellenex events start storm 1 30");
        enter(":wait 140");
        assertEquals(EventPhase.ACTIVE, phase(id));
        // Bolts struck before the restart are discarded so that any bolt found later was struck
        // after it.
        entities(LightningBolt.class).forEach(Entity::discard);

        // The event must be brought back from saved state as ACTIVE for lightning to resume.
        TellenexFixture.restart();

        assertTrue(within(160, DisasterSteps::visualLightning));
        assertEquals(EventPhase.ACTIVE, phase(id));
    }

    private static OceanBoundaryService ocean() {
        // Looked up from the runtime on every call, so after a restart it returns the service of
        // the current runtime.
        return Tellenex.runtime().context().services().require(OceanBoundaryService.class);
    }
}
