/*
 * Checks floods on the top block three columns from the player. Water raised above a water source
 * rises in layers, is reported in the event status and is removed by a rollback stop. Rollback
 * spares a flooded block that was changed afterwards, and a keep stop leaves the water in place.
 * The fields are read again for each test, and cleanUp clears the three layers above the source
 * and restores its original block.
 */
package dev.tellenex.disasters;

import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static dev.tellenex.disasters.DisasterSteps.enter;
import static dev.tellenex.disasters.DisasterSteps.overworld;
import static dev.tellenex.disasters.DisasterSteps.setBlock;
import static dev.tellenex.testing.TellenexFixture.startEvent;
import static dev.tellenex.disasters.DisasterSteps.stop;
import static dev.tellenex.disasters.DisasterSteps.surfaceNearPlayer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FloodTest {
    /**
     * JUnit creates a new instance for each test, so these fields pick up the player's current
     * position every time.
     */
    private final ServerLevel level = overworld();
    private final BlockPos source = surfaceNearPlayer(3);
    private final BlockState ground = level.getBlockState(source);

    @AfterEach
    void cleanUp() {
        DisasterSteps.cleanUp();
        // Three layers are cleared, which covers the deepest flood either test starts.
        for (int layer = 1; layer <= 3; layer++) {
            setBlock(source.above(layer), Blocks.AIR.defaultBlockState());
        }
        setBlock(source, ground);
    }

    @Test
    void floodWaterRisesInLayersAboveOpenWaterIsCountedAndRolledBack() {
        setBlock(source, Blocks.WATER.defaultBlockState());
        // With the first argument 3, the test expects water at layers 1 to 3 above the source and
        // none at layer 4.
        UUID id = startEvent("/tellenex events start flood 3 15");

        enter(":wait 80");
        for (int layer = 1; layer <= 3; layer++) {
            assertTrue(level.getBlockState(source.above(layer)).is(Blocks.WATER));
        }
        assertFalse(level.getBlockState(source.above(4)).is(Blocks.WATER));
        // The status line reports three placed blocks and a top layer of 3, matching the layers
        // checked above.
        assertPrinted(enter("/tellenex events status " + id), "1 changed, 3 blocks placed, top layer 3");

        stop(id, "rollback");
        enter(":wait 1");
        // The source stays water after rollback, because the test placed it rather than the flood.
        assertTrue(level.getBlockState(source).is(Blocks.WATER));
        for (int layer = 1; layer <= 3; layer++) {
            assertTrue(level.getBlockState(source.above(layer)).isAir());
        }
    }

    @Test
    void rollbackSparesAFloodedBlockChangedSinceAndKeepLeavesTheWater() {
        setBlock(source, Blocks.WATER.defaultBlockState());
        UUID rolledBack = startEvent("/tellenex events start flood 2 15");
        enter(":wait 80");
        // Stone replaces the flood water at layer 2 after the flood placed it, so rollback must
        // leave that block alone.
        setBlock(source.above(2), Blocks.STONE.defaultBlockState());
        stop(rolledBack, "rollback");
        enter(":wait 1");
        assertTrue(level.getBlockState(source.above(1)).isAir());
        assertTrue(level.getBlockState(source.above(2)).is(Blocks.STONE));

        // The stone is cleared so the second flood can fill layer 2 again.
        setBlock(source.above(2), Blocks.AIR.defaultBlockState());
        UUID kept = startEvent("/tellenex events start flood 2 15");
        enter(":wait 80");
        stop(kept, "keep");
        enter(":wait 1");
        // A keep stop leaves the flood's water standing.
        assertTrue(level.getBlockState(source.above(2)).is(Blocks.WATER));
    }
}
