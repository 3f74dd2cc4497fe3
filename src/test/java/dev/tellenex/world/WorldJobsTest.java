/*
 * Checks the island world on one running server that all tests share, driving it through
 * TellenexFixture.enter, which takes command lines starting with ':' or '/' and returns output the
 * tests search with contains. Each test gets the overworld from the fixture and acts through
 * commands or direct level calls. It then asserts on block states, saved data, spawn rules or
 * dropped items, and undoes most of its changes before ending, because the world and the player
 * carry over to the next test. The helpers collect dropped items, copy a box of blocks so it can
 * be put back, and build setblock lines.
 */
package dev.tellenex.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.climate.ClimateBlocks;
import dev.tellenex.climate.PlayerClimateStateService;
import dev.tellenex.testing.TellenexFixture;
import dev.tellenex.world.persistence.IslandWorldSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraft.world.level.storage.LevelData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The island world, resource drops, season locks and the white cherry sapling. */
class WorldJobsTest {
    @BeforeEach
    void standAtTheSpawn() {
        // Tests teleport far away, so each starts back at the spawn column; -239.5 and 820.5 are
        // the block centres of x -240 and z 820, the spawn asserted in the first test.
        TellenexFixture.enter(":tp -239.5 73 820.5");
    }

    @Test
    void theOverworldIsTheIslandWorldWithItsSpawnSetOnceABuildLimitAndASlimeChunk() {
        ServerLevel overworld = TellenexFixture.server().overworld();
        // assertInstanceOf returns the generator already cast, so its biome source can be checked
        // next.
        IslandChunkGenerator generator = assertInstanceOf(IslandChunkGenerator.class, overworld.getChunkSource().getGenerator());
        assertInstanceOf(IslandBiomeSource.class, generator.getBiomeSource());
        // The expected spawn is x -240, z 820 at the heightmap Y, which is the first free block
        // above the ground when leaves are ignored.
        BlockPos spawn = new BlockPos(-240, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, -240, 820), 820);
        assertEquals(spawn, TellenexFixture.server().getRespawnData().pos());
        // computeIfAbsent returns the stored data when it exists, so a true flag shows the spawn
        // was recorded as placed in saved data.
        assertTrue(TellenexFixture.server().getDataStorage().computeIfAbsent(IslandWorldSavedData.TYPE).spawnInitialized());

        // The spawn is moved 4 blocks along x before a restart; if spawn placement ran again on
        // start, the restart would put it back at x -240 and the next assert would fail.
        overworld.setRespawnData(LevelData.RespawnData.of(Level.OVERWORLD, spawn.offset(4, 0, 0), 0.0F, 0.0F));
        TellenexFixture.restart();
        assertEquals(spawn.offset(4, 0, 0), TellenexFixture.server().getRespawnData().pos());
        // The restart replaces the server, so the level is fetched again before the spawn is reset
        // for the following tests.
        overworld = TellenexFixture.server().overworld();
        overworld.setRespawnData(LevelData.RespawnData.of(Level.OVERWORLD, spawn, 0.0F, 0.0F));

        // The build limit: the stone at z 821 is footing for the player at y 533. A thermometer
        // used on the stone at y 532 would land at 533, and one used on the stone at y 531 lands
        // at 532. The asserts below show 533 stays air and 532 gets the block, so y 532 is
        // placeable and y 533 is not.
        TellenexFixture.enter(":setblock -240 532 821 minecraft:stone", ":setblock -240 532 822 minecraft:stone", ":setblock -240 531 823 minecraft:stone",
                ":tp -239.5 533 821.5", ":give tellenex:thermometer_block 2", ":useon -240 532 822", ":useon -240 531 823");
        assertTrue(overworld.getBlockState(new BlockPos(-240, 533, 822)).isAir());
        assertTrue(overworld.getBlockState(new BlockPos(-240, 532, 823)).is(ClimateBlocks.THERMOMETER_BLOCK));
        // All four blocks are cleared, including the thermometer placed at y 532.
        TellenexFixture.enter(":tp -239.5 73 820.5", ":setblock -240 532 821 minecraft:air", ":setblock -240 532 822 minecraft:air",
                ":setblock -240 531 823 minecraft:air", ":setblock -240 532 823 minecraft:air");

        // x 1152, z 767 lies in chunk (72, 47), since 1152 / 16 = 72 and 767 / 16 rounds down to
        // 47. A slime may spawn there at y 39 but not at y 40. At x 1168, which is chunk 73, a
        // slime may not spawn even at y 30.
        assertTrue(Slime.checkSlimeSpawnRules(EntityTypes.SLIME, overworld, EntitySpawnReason.NATURAL, new BlockPos(1152, 39, 767), overworld.getRandom()));
        assertFalse(Slime.checkSlimeSpawnRules(EntityTypes.SLIME, overworld, EntitySpawnReason.NATURAL, new BlockPos(1152, 40, 767), overworld.getRandom()));
        assertFalse(Slime.checkSlimeSpawnRules(EntityTypes.SLIME, overworld, EntitySpawnReason.NATURAL, new BlockPos(1168, 30, 767), overworld.getRandom()));
    }

    @Test
    void sunGlassOnTheDesertIslandDropsAShardAndTheHeatArcLaysSolarCoverOnItsSand() {
        ServerLevel overworld = TellenexFixture.server().overworld();
        // The ocean danger setting is 0 during this test and is put back to 1 at its end. The
        // glass is set beside the player and broken there.
        TellenexFixture.enter("/tellenex world ocean danger 0", ":tp 1300.5 65 4500.5", ":wait 1",
                ":setblock 1301 65 4500 minecraft:orange_stained_glass", ":break 1301 65 4500");
        // Exactly one item must drop, and it must be a shard; drops also removes it from the
        // world.
        assertEquals(List.of(WorldItems.SUN_GLASS_SHARD), drops(overworld, new BlockPos(1301, 65, 4500)));

        // The heat arc is started and moved to its crisis phase, then the test waits 100 before
        // scanning.
        TellenexFixture.enter("/tellenex story arc start heat 42", "/tellenex story arc phase crisis", ":wait 100");
        int covered = 0;
        // This scans a 160 by 160 square centred on (1300, 4500), with x from 1220 to 1379 and z
        // from 4420 to 4579.
        for (int x = 1300 - 80; x < 1300 + 80; x++) {
            for (int z = 4500 - 80; z < 4500 + 80; z++) {
                // The heightmap gives the first free Y above the column, so minus 1 is its top
                // block.
                BlockPos top = new BlockPos(x, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
                if (overworld.getBlockState(top).is(WorldBlocks.SOLAR_COVER)) {
                    covered++;
                    // Every cover found must sit on a block that supportsSolarCover accepts. It is
                    // then removed so the area is left without covers.
                    assertTrue(HeatArcResourceService.supportsSolarCover(overworld.getBlockState(top.below())));
                    overworld.setBlock(top, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        assertTrue(covered > 0);
        // This ends the arc, returns to spawn and restores the ocean danger. It then resets the
        // player's climate state, because the same player is used by later tests.
        TellenexFixture.enter("/tellenex story arc finish", ":tp -239.5 73 820.5", "/tellenex world ocean danger 1");
        Tellenex.runtime().context().services().require(PlayerClimateStateService.class).update(TellenexFixture.player().getUUID(), 37.0, 0, 0, false);
    }

    @Test
    void theNetherStaysLockedUntilAModeratorUnlocksIt() {
        ServerLevel overworld = TellenexFixture.server().overworld();
        // The snapshot box runs from x -237 to -233, y 73 to 78 and z 816 to 817. It covers the
        // whole frame and its inside, so all of it can be restored at the end.
        BlockPos base = new BlockPos(-236, 73, 816);
        Map<BlockPos, BlockState> original = snapshot(overworld, base.offset(-1, 0, 0), base.offset(3, 5, 1));
        TellenexFixture.enter("/tellenex world nether lock");
        // This clears x -237 to -234, y 74 to 77 and z 816 to 817, above the base row, so nothing
        // stands inside or on the frame.
        BlockPos.betweenClosed(base.offset(-1, 1, 0), base.offset(2, 4, 1)).forEach(position -> overworld.setBlock(position, Blocks.AIR.defaultBlockState(), 3));
        // The bottom row of the frame is at y 73 and the top row at y 77, both at x -236 and -235.
        for (int across = 0; across < 2; across++) {
            TellenexFixture.enter(set(base.offset(across, 0, 0), "minecraft:obsidian"), set(base.offset(across, 0, 0).above(4), "minecraft:obsidian"));
        }
        // The sides are at x -237 and -234 for y 74 to 76. This leaves an opening 2 wide and 3
        // tall along the X axis, with the corners left empty.
        for (int up = 1; up <= 3; up++) {
            TellenexFixture.enter(set(base.offset(-1, 0, 0).above(up), "minecraft:obsidian"), set(base.offset(2, 0, 0).above(up), "minecraft:obsidian"));
        }
        // Lighting the frame while it is locked must show the lock message and leave the opening
        // empty.
        assertTrue(TellenexFixture.enter(":give minecraft:flint_and_steel", ":useon -236 73 816").contains("[action bar] The Nether is locked this season."));
        assertTrue(overworld.getBlockState(base.above()).isAir());
        // Building the portal directly through PortalShape must also leave air, so the lock holds
        // beyond the flint and steel use.
        new PortalShape(base.above(), Direction.Axis.X, 2, 3).createPortalBlocks(overworld);
        assertTrue(overworld.getBlockState(base.above()).isAir());

        assertTrue(TellenexFixture.enter("/tellenex world nether unlock").contains("The Nether is unlocked."));
        TellenexFixture.enter(":useon -236 73 816");
        // After the unlock, both the lower interior corner at (-236, 74) and the upper opposite
        // corner at (-235, 76) are portal blocks, so the whole opening was filled.
        assertTrue(overworld.getBlockState(base.above()).is(Blocks.NETHER_PORTAL));
        assertTrue(overworld.getBlockState(base.offset(1, 0, 0).above(3)).is(Blocks.NETHER_PORTAL));

        // The Nether is locked again, then the snapshot puts every block back, which overwrites
        // the portal blocks.
        TellenexFixture.enter("/tellenex world nether lock");
        original.forEach((position, state) -> overworld.setBlock(position, state, 3));
    }

    @Test
    void bonemealGrowsAWhiteCherrySaplingIntoAWhiteCherryTree() {
        ServerLevel overworld = TellenexFixture.server().overworld();
        // The MOTION_BLOCKING heightmap gives the first free block above the ground at (-242,
        // 823), which is where the sapling is set.
        BlockPos sapling = new BlockPos(-242, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, -242, 823), 823);
        // The box spans 3 blocks to each side and 8 blocks up, enough to restore the grown tree.
        Map<BlockPos, BlockState> original = snapshot(overworld, sapling.offset(-3, 0, -3), sapling.offset(3, 8, 3));
        TellenexFixture.enter(set(sapling, "tellenex:white_cherry_sapling"), ":give minecraft:bone_meal 2", ":useon " + sapling.getX() + " "
                + sapling.getY() + " " + sapling.getZ());
        // The first bone meal only raises STAGE to 1. The second use, below, grows the tree.
        assertEquals(1, overworld.getBlockState(sapling).getValue(WhiteCherrySaplingBlock.STAGE));
        TellenexFixture.enter(":useon " + sapling.getX() + " " + sapling.getY() + " " + sapling.getZ());

        // The trunk must be logs at heights 0 through 4 above the sapling's position.
        for (int up = 0; up < 5; up++) {
            assertTrue(overworld.getBlockState(sapling.above(up)).is(WorldBlocks.WHITE_CHERRY_LOG), "log at +" + up);
        }
        assertTrue(overworld.getBlockState(sapling.offset(1, 4, 1)).is(WorldBlocks.WHITE_CHERRY_LEAVES));
        original.forEach((position, state) -> overworld.setBlock(position, state, 3));
    }

    /**
     * Each item entity standing in the given block has its item type collected and is discarded,
     * so later checks and tests don't see it. The list is empty when none is found, and its Object
     * type lets it equal List.of(WorldItems.SUN_GLASS_SHARD).
     */
    private static List<Object> drops(ServerLevel level, BlockPos position) {
        List<Object> items = new ArrayList<>();
        for (var entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity item && item.blockPosition().equals(position)) {
                items.add(item.getItem().getItem());
                item.discard();
            }
        }
        return items;
    }

    private static Map<BlockPos, BlockState> snapshot(ServerLevel level, BlockPos from, BlockPos to) {
        Map<BlockPos, BlockState> states = new HashMap<>();
        // betweenClosed hands back one mutable position that it keeps changing, so immutable() is
        // needed. Without it every key would be the same object and the map would hold a single
        // entry.
        BlockPos.betweenClosed(from, to).forEach(position -> states.put(position.immutable(), level.getBlockState(position)));
        return states;
    }

    /**
     * For example, (-236, 73, 816) with "minecraft:obsidian" gives ":setblock -236 73 816
     * minecraft:obsidian".
     */
    private static String set(BlockPos position, String block) {
        return ":setblock " + position.getX() + " " + position.getY() + " " + position.getZ() + " " + block;
    }
}
