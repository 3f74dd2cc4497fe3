/*
 * Checks earthquakes through fixture commands. A quake carves cracks recorded in
 * EarthquakeSavedData under the event's id, and shakes the player with damage, slowness, a push
 * and a client yaw offset. The cracks survive a server restart, and a rollback stop afterwards
 * restores each block's original state. A second test shows that rollback leaves a crack the
 * player filled in and still clears the event's entries.
 */
package dev.tellenex.disasters;

import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static dev.tellenex.disasters.DisasterSteps.enter;
import static dev.tellenex.disasters.DisasterSteps.overworld;
import static dev.tellenex.disasters.DisasterSteps.setBlock;
import static dev.tellenex.testing.TellenexFixture.startEvent;
import static dev.tellenex.disasters.DisasterSteps.stop;
import static dev.tellenex.disasters.DisasterSteps.within;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.client.EarthquakeClientEffects;
import dev.tellenex.disasters.persistence.EarthquakeBlockEntry;
import dev.tellenex.disasters.persistence.EarthquakeSavedData;
import dev.tellenex.testing.TellenexFixture;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EarthquakeTest {
    @AfterEach
    void cleanUp() {
        DisasterSteps.cleanUp();
    }

    @Test
    void anEarthquakeCarvesSavedCracksShakesThePlayerAndRollsTheCracksBackAfterARestart() {
        ServerPlayer player = TellenexFixture.player();
        // Active from tick 120 to 480. At 0.8 a pulse every 40 ticks pushes and slows, and once one is strong
        // enough (late in the warning at the latest on the first active pulse) every pulse 100 ticks on hurts.
        UUID id = startEvent("/tellenex events start earthquake 0.8 30");

        // At tick 280 the quake is within its active window, so cracks and at least one hurting
        // pulse have happened.
        enter(":wait 280");
        assertPrinted(enter("/tellenex events status " + id), "Earthquake: ");
        // The entries are read before the restart, so the later checks compare against what was
        // recorded beforehand.
        List<EarthquakeBlockEntry> carved = cracks(id);
        assertFalse(carved.isEmpty());
        carved.forEach(entry -> assertTrue(overworld().getBlockState(BlockPos.of(entry.blockPosition())).isAir()));
        assertTrue(player.getHealth() < player.getMaxHealth());
        // The climate lifts a slowness of 35 ticks or less when no climate hazard runs, so it is looked for right after a pulse.
        assertTrue(within(40, () -> player.hasEffect(MobEffects.SLOWNESS)));
        assertNotEquals(Vec3.ZERO, player.getDeltaMovement());
        // The client-side shake is checked through the yaw offset that the client effects expose.
        assertNotEquals(0.0F, EarthquakeClientEffects.yawOffsetDegrees());

        // After the restart, the cracks must still be air, and the rollback must still work from
        // the stored entries.
        TellenexFixture.restart();
        carved.forEach(entry -> assertTrue(overworld().getBlockState(BlockPos.of(entry.blockPosition())).isAir()));
        stop(id, "rollback");
        enter(":wait 1");
        carved.forEach(entry -> assertEquals(entry.originalState(), overworld().getBlockState(BlockPos.of(entry.blockPosition()))));
    }

    @Test
    void rollbackLeavesACrackBlockThePlayerFilledSince() {
        UUID id = startEvent("/tellenex events start earthquake 1 15");
        enter(":wait 80");
        // After 80 ticks, the first recorded crack is filled with cobblestone to act as a player's
        // repair.
        EarthquakeBlockEntry crack = cracks(id).getFirst();
        BlockPos filled = BlockPos.of(crack.blockPosition());
        setBlock(filled, Blocks.COBBLESTONE.defaultBlockState());

        stop(id, "rollback");
        enter(":wait 1");
        assertTrue(overworld().getBlockState(filled).is(Blocks.COBBLESTONE));
        // The event's entries are cleared even though the filled block was left in place.
        assertTrue(cracks(id).isEmpty());
        // Puts the crack's original block back, since rollback kept the cobblestone.
        setBlock(filled, crack.originalState());
    }

    private static List<EarthquakeBlockEntry> cracks(UUID id) {
        return TellenexFixture.server().getDataStorage().computeIfAbsent(EarthquakeSavedData.TYPE).entries(id);
    }
}
