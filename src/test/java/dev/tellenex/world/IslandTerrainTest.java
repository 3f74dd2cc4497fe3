/*
 * Checks the island terrain at fixed coordinates: each remote island's region and height at its
 * centre, the deep ocean beyond it, the mainland's named regions, and the range of surface heights
 * over a coarse grid. The first two tests call the layout functions directly. The third reads
 * blocks from the fixture's running server and compares them with the layout.
 */
package dev.tellenex.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.testing.TellenexFixture;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** The island layout: regions and surface heights of the mainland, the remote islands and the sea, as generated. */
class IslandTerrainTest {
    @Test
    void eachRemoteIslandRisesJustAboveTheSeaAtItsCentreWithDeepOceanBeyondItsRim() {
        // Gives the region each remote island's centre must report. A type missing from this map
        // would yield null and fail the check.
        Map<RemoteIslandType, IslandRegion> regions = Map.of(RemoteIslandType.WHITE, IslandRegion.WHITE_ISLAND,
                RemoteIslandType.MUSHROOM, IslandRegion.MUSHROOM_ISLAND, RemoteIslandType.PALE, IslandRegion.PALE_ISLAND,
                RemoteIslandType.CHERRY_ARCHIPELAGO, IslandRegion.CHERRY_ARCHIPELAGO, RemoteIslandType.SNOW, IslandRegion.SNOW_ISLAND,
                RemoteIslandType.DESERT, IslandRegion.DESERT_ISLAND);
        for (RemoteIslandType island : RemoteIslandType.values()) {
            IslandLayout.Sample centre = IslandLayout.sample(island.centerX(), island.centerZ());
            assertEquals(regions.get(island), centre.region(), island::name);
            assertTrue(centre.surfaceY() >= 64 && centre.surfaceY() <= 66, island::name);
            assertEquals(island, IslandTerrainModel.remoteIslandAt(island.centerX(), island.centerZ()));
            // Samples 60 blocks east of the rim, taking half the diameter as the radius; for a
            // diameter of 400, that is 260 blocks from the centre.
            IslandLayout.Sample beyond = IslandLayout.sample(island.centerX() + island.diameter() / 2 + 60, island.centerZ());
            assertEquals(IslandRegion.DEEP_OCEAN, beyond.region(), island::name);
            assertTrue(beyond.surfaceY() < 40, island::name);
        }
    }

    @Test
    void theMainlandHasItsNamedRegionsAndTheSeaFloorLiesFarBelowSeaLevel() {
        // The whole sample is pinned at a birch-forest point, including surface 72 and the
        // trailing values 1.0 and 0.0 exactly, so any change to the mainland shaping fails here.
        assertEquals(new IslandLayout.Sample(IslandRegion.BIRCH_FOREST, CoastType.NONE, 72, 1.0, 0.0), IslandLayout.sample(-240, 820));
        assertEquals(IslandRegion.FLOWER_VALLEY, IslandLayout.region(IslandTerrainModel.FLOWER_VALLEY_X, IslandTerrainModel.FLOWER_VALLEY_Z));
        assertEquals(IslandRegion.DESERT, IslandLayout.region(1090, -560));
        assertEquals(IslandRegion.CHERRY_GROVE, IslandLayout.region(-300, 420));
        assertEquals(IslandRegion.WINTER, IslandLayout.region(-1230, -610));
        // Inside the mainland the shore distance is 0. At 3000 blocks north it is over 800, and
        // the region there is deep ocean.
        assertEquals(0.0, IslandTerrainModel.mainlandShoreDistance(-240, 820));
        assertEquals(IslandRegion.DEEP_OCEAN, IslandLayout.region(0, -3000));
        assertTrue(IslandTerrainModel.mainlandShoreDistance(0, -3000) > 800.0);
        // Scans a 21 by 21 grid, 600 blocks apart from -6000 to 6000 on both axes, and every debug
        // surface height must fall within 20 to 438.
        for (int x = -6000; x <= 6000; x += 600) {
            for (int z = -6000; z <= 6000; z += 600) {
                double height = IslandLayout.debugSample(x, z).surfaceY();
                assertTrue(height >= 20.0 && height <= 438.0, x + "," + z + ": " + height);
            }
        }
    }

    @Test
    void theGeneratedOverworldFollowsTheLayoutOnLandAndFillsTheSeaToLevelSixtyThree() {
        ServerLevel overworld = TellenexFixture.server().overworld();
        // MOTION_BLOCKING reports the first free block above the top solid one, hence the +1
        // against the layout's surface height.
        assertEquals(IslandLayout.surfaceHeight(-240, 820) + 1, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, -240, 820));
        assertTrue(overworld.getBlockState(new BlockPos(-240, 72, 820)).is(Blocks.GRASS_BLOCK));
        // At x -2700 the sea floor must block motion, with water directly above it and up to sea
        // level, and air one block higher.
        int floor = IslandLayout.surfaceHeight(-2700, 820);
        assertTrue(overworld.getBlockState(new BlockPos(-2700, floor, 820)).blocksMotion());
        assertTrue(overworld.getBlockState(new BlockPos(-2700, floor + 1, 820)).is(Blocks.WATER));
        assertTrue(overworld.getBlockState(new BlockPos(-2700, IslandLayout.SEA_LEVEL, 820)).is(Blocks.WATER));
        assertTrue(overworld.getBlockState(new BlockPos(-2700, IslandLayout.SEA_LEVEL + 1, 820)).isAir());
    }
}
