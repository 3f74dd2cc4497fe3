/*
 * Drives the meteor_shower event through fixture commands and checks how it affects the overworld
 * clock and blocks, along with the pure debris landing order. Under a meteor arc in crisis, the
 * shower turns the clock to night and carves craters with shell debris. Each change is recorded in
 * MeteorChangeSavedData under the event's id, and a rollback stop restores every recorded block
 * except one a player built over. Without the arc, the clock advances normally and nothing is
 * recorded. Helpers read the saved data from server storage and move the clock forward to the
 * earlier time of day.
 */
package dev.tellenex.cosmos;

import static dev.tellenex.testing.TellenexFixture.startEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.cosmos.persistence.MeteorBlockChange;
import dev.tellenex.cosmos.persistence.MeteorChangeSavedData;
import dev.tellenex.testing.TellenexFixture;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class MeteorShowerTest {
    @Test
    void underTheMeteorArcAShowerTurnsNightDropsMeteorsWithDebrisAndRollsBackAllButWhatWasBuiltOver() {
        // The starting clock value is kept so restoreTimeOfDay can bring back the time of day that
        // the shower changed.
        long clockBefore = level().getOverworldClockTime();
        TellenexFixture.enter("/tellenex story arc start meteor", "/tellenex story arc phase crisis");
        UUID id = startEvent("/tellenex events start meteor_shower 1.0 60");
        try {
            TellenexFixture.enter(":wait 240");
            assertTrue(EndlessNightModel.isNight(level().getOverworldClockTime()));

            // Carved crater blocks (air) and settled shell debris, each recorded for rollback.
            List<MeteorBlockChange> changes = List.of();
            // Polls every 20 ticks for up to 1200 ticks, rereading the event's entries, until
            // there is both an air change and a shell block. Because the list starts empty, the
            // loop always waits at least once.
            for (int waited = 0; waited < 1200 && !hasCraterAndDebris(changes); waited += 20) {
                TellenexFixture.enter(":wait 20");
                changes = changes().entries(id);
            }
            // The failure message is a supplier, so the dump of all entries is built only when the
            // assertion fails.
            assertTrue(hasCraterAndDebris(changes), () -> "no crater with debris yet: " + changesDump());
            // Every recorded changed state must be what the world currently holds at that
            // position.
            changes.forEach(change -> assertEquals(change.changedState(), level().getBlockState(BlockPos.of(change.blockPosition()))));

            // A player builds over one meteor block; rollback must keep that block.
            MeteorBlockChange built = changes.stream().filter(change -> !change.changedState().isAir()).findFirst().orElseThrow();
            // Flag 3 both updates neighbours and sends the change to clients.
            level().setBlock(BlockPos.of(built.blockPosition()), Blocks.OAK_LOG.defaultBlockState(), 3);
            // The two-tick wait lets the rollback run before the saved data is checked.
            TellenexFixture.enter("/tellenex events stop " + id + " rollback", ":wait 2");

            assertFalse(changes().hasEntries(id));
            assertTrue(changes().rollbackEvents().isEmpty());
            for (MeteorBlockChange change : changes) {
                BlockState now = level().getBlockState(BlockPos.of(change.blockPosition()));
                // The comparison uses identity (==), because built was taken from this same list.
                assertEquals(change == built ? Blocks.OAK_LOG.defaultBlockState() : change.originalState(), now);
            }
            // Rollback kept the log, so the test puts the original block back itself.
            level().setBlock(BlockPos.of(built.blockPosition()), built.originalState(), 3);
        } finally {
            // Stops the event again with rollback and finishes the arc, even if an assertion
            // failed partway through.
            TellenexFixture.enter("/tellenex events stop " + id + " rollback", "/tellenex story arc finish");
            restoreTimeOfDay(clockBefore);
        }
    }

    @Test
    void withoutTheMeteorArcAShowerNeitherTurnsTheClockNorStrikes() {
        long clockBefore = level().getOverworldClockTime();
        UUID id = startEvent("/tellenex events start meteor_shower 1.0 30");
        try {
            TellenexFixture.enter(":wait 400");
            // The clock must have advanced exactly 400 ticks, showing that no night shift happened
            // without the arc.
            assertEquals(clockBefore + 400, level().getOverworldClockTime());
            assertFalse(changes().hasEntries(id));
        } finally {
            TellenexFixture.enter("/tellenex events stop " + id + " keep");
        }
    }

    @Test
    void debrisTriesTheLandingPointFirstThenEveryColumnInTheRadiusNearestFirstInASeededOrder() {
        List<MeteorDebrisModel.LandingOffset> offsets = MeteorDebrisModel.landingOffsets(2, 42L);

        assertEquals(new MeteorDebrisModel.LandingOffset(0, 0), offsets.getFirst());
        // Radius 2 gives 13 columns with x²+z² ≤ 4: the centre, four at distance 1, four diagonals
        // at 2, and four at 4. Columns such as (2,1) at 5 are left out.
        assertEquals(13, offsets.size());
        assertEquals(13, new HashSet<>(offsets).size());
        for (int index = 1; index < offsets.size(); index++) {
            // Squared distance never decreases along the list, so nearer columns come first.
            assertTrue(squared(offsets.get(index - 1)) <= squared(offsets.get(index)));
        }
        assertEquals(offsets, MeteorDebrisModel.landingOffsets(2, 42L));
        // At least one of seeds 43 and 44 must give a different order from seed 42, which allows
        // for one chance match.
        assertFalse(offsets.equals(MeteorDebrisModel.landingOffsets(2, 43L)) && offsets.equals(MeteorDebrisModel.landingOffsets(2, 44L)));
        assertEquals(List.of(new MeteorDebrisModel.LandingOffset(0, 0)), MeteorDebrisModel.landingOffsets(0, 42L));
        assertThrows(IllegalArgumentException.class, () -> MeteorDebrisModel.landingOffsets(-1, 42L));
    }

    /** Moves the clock on to the time of day it showed at {@code before}; the clock never runs back. */
    private static void restoreTimeOfDay(long before) {
        MinecraftServer server = TellenexFixture.server();
        long now = server.overworld().getOverworldClockTime();
        // floorMod gives the forward distance to the earlier time of day. For example, with before
        // 1000 and now 30500, it yields 18500, so the total becomes 49000, which is 1000 into its
        // day.
        server.clockManager().setTotalTicks(server.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD),
                now + Math.floorMod(before - now, 24_000L));
    }

    private static boolean hasCraterAndDebris(List<MeteorBlockChange> changes) {
        Set<BlockState> shell = Set.of(Blocks.MAGMA_BLOCK.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
                CosmosBlocks.METEORITE_BLOCK.defaultBlockState());
        return changes.stream().anyMatch(change -> change.changedState().isAir())
                && changes.stream().anyMatch(change -> shell.contains(change.changedState()));
    }

    private static int squared(MeteorDebrisModel.LandingOffset offset) {
        return offset.x() * offset.x() + offset.z() * offset.z();
    }

    private static MeteorChangeSavedData changes() {
        // Reads the same saved-data instance from server storage that the game records into.
        return TellenexFixture.server().getDataStorage().computeIfAbsent(MeteorChangeSavedData.TYPE);
    }

    private static String changesDump() {
        // Dumps every entry in the saved data, not only those of this event.
        return changes().entries().stream().map(change -> change.changedState().toString()).toList().toString();
    }

    private static ServerLevel level() {
        return TellenexFixture.server().overworld();
    }

}
