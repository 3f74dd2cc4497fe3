package dev.tellenex.disasters;

import static dev.tellenex.disasters.DisasterSteps.assertPrinted;
import static dev.tellenex.disasters.DisasterSteps.enter;
import static dev.tellenex.disasters.DisasterSteps.overworld;
import static dev.tellenex.disasters.DisasterSteps.setBlock;
import static dev.tellenex.disasters.DisasterSteps.start;
import static dev.tellenex.disasters.DisasterSteps.stop;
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
        // At 0.8 the pulses slow for 44 ticks, longer than the climate's own short slowness it clears, and hurt every 100 ticks.
        UUID id = start("/tellenex events start earthquake 0.8 15");

        enter(":wait 200");
        assertPrinted(enter("/tellenex events status " + id), "Earthquake: 1 waves");
        List<EarthquakeBlockEntry> carved = cracks(id);
        assertFalse(carved.isEmpty());
        carved.forEach(entry -> assertTrue(overworld().getBlockState(BlockPos.of(entry.blockPosition())).isAir()));
        assertTrue(player.hasEffect(MobEffects.SLOWNESS));
        assertTrue(player.getHealth() < player.getMaxHealth());
        assertNotEquals(Vec3.ZERO, player.getDeltaMovement());
        assertNotEquals(0.0F, EarthquakeClientEffects.yawOffsetDegrees());

        TellenexFixture.restart();
        stop(id, "rollback");
        enter(":wait 1");
        carved.forEach(entry -> assertEquals(entry.originalState(), overworld().getBlockState(BlockPos.of(entry.blockPosition()))));
    }

    @Test
    void rollbackLeavesACrackBlockThePlayerFilledSince() {
        UUID id = start("/tellenex events start earthquake 1 15");
        enter(":wait 80");
        BlockPos filled = BlockPos.of(cracks(id).getFirst().blockPosition());
        setBlock(filled, Blocks.COBBLESTONE.defaultBlockState());

        stop(id, "rollback");
        enter(":wait 1");
        assertTrue(overworld().getBlockState(filled).is(Blocks.COBBLESTONE));
        assertTrue(cracks(id).isEmpty());
        setBlock(filled, Blocks.AIR.defaultBlockState());
    }

    private static List<EarthquakeBlockEntry> cracks(UUID id) {
        return TellenexFixture.server().getDataStorage().computeIfAbsent(EarthquakeSavedData.TYPE).entries(id);
    }
}
