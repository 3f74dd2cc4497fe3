/*
 * Checks blood rain under an epidemic arc in crisis. It taints a placed water block, weakens the
 * player, and is counted in the safety report. A rollback stop turns the tainted block back into
 * plain water. Afterwards the test puts back whatever block stood there before.
 */
package dev.tellenex.disasters;

import static dev.tellenex.disasters.DisasterSteps.arc;
import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static dev.tellenex.disasters.DisasterSteps.enter;
import static dev.tellenex.disasters.DisasterSteps.overworld;
import static dev.tellenex.disasters.DisasterSteps.setBlock;
import static dev.tellenex.testing.TellenexFixture.startEvent;
import static dev.tellenex.disasters.DisasterSteps.stop;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.testing.TellenexFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BloodRainTest {
    @AfterEach
    void cleanUp() {
        DisasterSteps.cleanUp();
    }

    @Test
    void bloodRainTaintsOpenWaterWeakensThePlayerAndRollsTheWaterBack() {
        ServerLevel level = overworld();
        // The fill walks the ready chunks in order, column by column: water on the first column is reached first.
        List<ChunkPos> ready = new ArrayList<>();
        // Collects chunk positions in the order the chunk map reports its ready chunks.
        level.getChunkSource().chunkMap.forEachReadyToSendChunk(chunk -> ready.add(chunk.getPos()));
        int x = ready.getFirst().getMinBlockX();
        int z = ready.getFirst().getMinBlockZ();
        // The WORLD_SURFACE height is the first free y, so one below it is the column's top block.
        BlockPos water = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
        // The original top block is kept so it can be restored after the rollback check.
        BlockState ground = level.getBlockState(water);
        setBlock(water, Blocks.WATER.defaultBlockState());
        // The water is placed before the arc and event start, so it exists when the fill first
        // walks this column.
        arc("epidemic", "crisis");
        UUID id = startEvent("/tellenex events start blood_rain 1 15");

        enter(":wait 80");
        assertTrue(level.getBlockState(water).is(DisasterBlocks.BLOOD_TAINTED_WATER));
        assertTrue(TellenexFixture.player().hasEffect(MobEffects.WEAKNESS));
        // The report shows one weather request and one blood rain change: the single tainted
        // block.
        assertPrinted(enter("/tellenex events safety"), "weather requests: 1, blood rain changes: 1");

        stop(id, "rollback");
        // Waits one tick so the rollback has applied before the block is read.
        enter(":wait 1");
        assertTrue(level.getBlockState(water).is(Blocks.WATER));
        setBlock(water, ground);
    }
}
