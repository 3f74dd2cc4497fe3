/*
 * Checks the End portal ritual: a ring of twelve frames is built beside the player, then essence
 * or an eye is used on one frame under different arcs and lock states, and the test reads the
 * printed action-bar lines, the frame and portal blocks, the held stack and whether the End is
 * unlocked. ring records each block of the 5x5 area it overwrites in a shared map, and restore
 * writes those states back and clears the map, so each test calls ring first and restore in its
 * finally block.
 */
package dev.tellenex.cosmos;

import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.testing.TellenexFixture;
import dev.tellenex.world.SeasonProgressService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class EndPortalRitualTest {
    /** The 5x5 area of the ring as it was before the test. */
    private static final Map<BlockPos, BlockState> replaced = new HashMap<>();

    @Test
    void meteoriteEssenceOnAFullFrameRingInTheMeteorCrisisOpensThePortalAndUnlocksTheEnd() {
        List<BlockPos> ring = ring(true);
        // The meteor arc in its crisis phase with two essences in hand: the season in which the
        // ritual is allowed.
        TellenexFixture.enter("/tellenex story arc start meteor", "/tellenex story arc phase crisis", ":give tellenex:meteorite_essence 2");
        try {
            assertPrinted(TellenexFixture.enter(useOn(ring.getFirst())), "The End opens.");

            // The first frame is the west-side one at x 0, z 0 of the 5x5, so one step east is the
            // north-west block of the 3x3 middle, and the loops cover x 1..3 and z 0..2.
            BlockPos corner = ring.getFirst().offset(1, 0, 0);
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++) {
                    assertTrue(level().getBlockState(corner.offset(x, 0, z)).is(Blocks.END_PORTAL));
                }
            }
            // Opening the portal uses up one of the two essences.
            assertEquals(1, TellenexFixture.player().getMainHandItem().getCount());
            assertTrue(seasons().endUnlocked());
        } finally {
            // Relocking the End and finishing the arc keep the unlock from reaching other tests.
            TellenexFixture.enter("/tellenex world end lock", "/tellenex story arc finish");
            TellenexFixture.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            restore();
        }
    }

    @Test
    void aLockedEndRefusesEyesEssenceOutsideTheArcAndAnIncompleteRing() {
        List<BlockPos> ring = ring(false);
        BlockPos frame = ring.getFirst();
        ServerPlayer player = TellenexFixture.player();
        try {
            // While the End is locked an eye is refused: the frame gets no eye and the eye stays
            // in hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_EYE));
            assertPrinted(TellenexFixture.enter(useOn(frame)), "[action bar] The portal is dormant.");
            assertFalse(level().getBlockState(frame).getValue(EndPortalFrameBlock.HAS_EYE));
            assertEquals(1, player.getMainHandItem().getCount());

            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CosmosItems.METEORITE_ESSENCE));
            // Essence outside the meteor arc is refused with the season message.
            assertPrinted(TellenexFixture.enter(useOn(frame)), "[action bar] The portal does not answer in this season.");
            // Within the arc's resolution phase the season check passes, but a ring without eyes
            // is reported incomplete.
            TellenexFixture.enter("/tellenex story arc start meteor", "/tellenex story arc phase resolution");
            assertPrinted(TellenexFixture.enter(useOn(frame)), "[action bar] The ritual is not complete.");
            assertFalse(seasons().endUnlocked());

            // Once the End is unlocked, the eye goes into the frame as it would in vanilla.
            TellenexFixture.enter("/tellenex world end unlock");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_EYE));
            TellenexFixture.enter(useOn(frame));
            assertTrue(level().getBlockState(frame).getValue(EndPortalFrameBlock.HAS_EYE));
        } finally {
            TellenexFixture.enter("/tellenex world end lock", "/tellenex story arc finish");
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            restore();
        }
    }

    /** Twelve frames around a 3x3 middle beside the player, the first on the west side. */
    private static List<BlockPos> ring(boolean eyes) {
        // The ring's west frame sits three blocks east and four south of the player.
        BlockPos west = TellenexFixture.player().blockPosition().offset(3, 0, 4);
        List<BlockPos> ring = new ArrayList<>();
        // Walks the 5x5 from x 0..4 and z -1..3, keeping the 16 edge blocks less the 4 corners,
        // which leaves 12 frames.
        for (int x = 0; x < 5; x++) {
            for (int z = -1; z < 4; z++) {
                replaced.put(west.offset(x, 0, z), level().getBlockState(west.offset(x, 0, z)));
                boolean edge = x == 0 || x == 4 || z == -1 || z == 3;
                boolean corner = (x == 0 || x == 4) && (z == -1 || z == 3);
                if (edge && !corner) {
                    ring.add(west.offset(x, 0, z));
                }
            }
        }
        // The loop adds the frame at x 0, z 0 second, after the one at z -1; moving it to the
        // front lets callers reach it with getFirst.
        ring.remove(west);
        ring.addFirst(west);
        // Flag 3 updates neighbours and sends the change to clients; every frame gets the same eye
        // state.
        ring.forEach(position -> level().setBlock(position,
                Blocks.END_PORTAL_FRAME.defaultBlockState().setValue(EndPortalFrameBlock.HAS_EYE, eyes), 3));
        return ring;
    }

    private static void restore() {
        replaced.forEach((position, state) -> level().setBlock(position, state, 3));
        // Clearing lets the next ring record a fresh 5x5 area.
        replaced.clear();
    }

    private static String useOn(BlockPos at) {
        return ":useon " + at.getX() + " " + at.getY() + " " + at.getZ();
    }

    private static SeasonProgressService seasons() {
        return Tellenex.runtime().context().services().require(SeasonProgressService.class);
    }

    private static ServerLevel level() {
        return TellenexFixture.server().overworld();
    }

}
