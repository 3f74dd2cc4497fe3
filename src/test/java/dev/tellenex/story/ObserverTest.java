/*
 * Tests the observer armour stands spawned by story commands: spawning, counting and dismissing
 * them, and the three ways one leaves on its own, each measured in ticks. It also checks the pure
 * ObserverModel rules for night time and natural appearance. The helpers compare the status
 * command's count with the non-removed stands in the level. Finally blocks dismiss any observer
 * left over and, where the player was moved, restore position and facing.
 */
package dev.tellenex.story;

import static dev.tellenex.testing.TellenexFixture.assertPrintedLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.testing.TellenexFixture;

import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ObserverTest {
    @Test
    void anObserverIsSpawnedAheadOfThePlayerCountedAndDismissed() {
        try {
            assertPrintedLine(TellenexFixture.enter("/tellenex story observer spawn Player"), "Observers spawned: 1, failed: 0");
            assertPrintedLine(TellenexFixture.enter("/tellenex story observer status"), "Active observers: 1");
            // The stand is taken straight from the level's entities, so its own flags can be
            // checked.
            ObserverArmorStand stand = stands().getFirst();
            assertTrue(stand.isInvisible());

            assertPrintedLine(TellenexFixture.enter("/tellenex story observer dismiss Player"), "Observers dismissed: 1");
            assertTrue(stand.isRemoved());
            // A second dismiss finds nothing left to remove.
            assertPrintedLine(TellenexFixture.enter("/tellenex story observer dismiss Player"), "Observers dismissed: 0");
        } finally {
            TellenexFixture.enter("/tellenex story observer dismiss Player");
        }
    }

    @Test
    void anObserverLeavesWhenApproachedWhenItsTimeRunsOutOrWhenLookedAwayFrom() {
        ServerPlayer player = TellenexFixture.player();
        String feet = player.getX() + " " + player.getY() + " " + player.getZ();
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        try {
            // Six blocks away is close enough that the observer is gone after one tick.
            spawnAt(player.blockPosition().offset(6, 0, 0));
            assertActive(0, ":wait 1");

            // Thirty blocks away and unwatched, the observer lasts 239 ticks and is gone on the
            // 240th.
            spawnAt(player.blockPosition().offset(30, 0, 0));
            assertActive(1, ":wait 239");
            assertActive(0, ":wait 1");

            spawnAt(player.blockPosition().offset(30, 0, 0));
            // Yaw -90 faces +X, toward the stand, and yaw 90 faces away. After looking away the
            // stand is still there at 29 ticks and gone one tick later.
            assertActive(1, ":tp " + feet + " -90 0", ":wait 1", ":tp " + feet + " 90 0", ":wait 29");
            assertActive(0, ":wait 1");
        } finally {
            // Puts back the player's original position and facing.
            TellenexFixture.enter("/tellenex story observer dismiss Player", ":tp " + feet + " " + yaw + " " + pitch);
        }
    }

    @Test
    void observersAppearNaturallyOnlyToPlayersInTheDarkOrRainOfTheOverworldAfterTheirCooldown() {
        // Night runs from day time 13000 to 22999 and repeats every 24000 ticks. A negative time
        // such as -1000 is not night.
        assertTrue(ObserverModel.isNight(13_000L) && ObserverModel.isNight(22_999L) && ObserverModel.isNight(24_000L + 13_000L));
        assertFalse(ObserverModel.isNight(23_000L) || ObserverModel.isNight(12_999L) || ObserverModel.isNight(-1_000L));

        // The fifth argument must reach the sixth: 500 against 500 passes and 499 fails. Making
        // the first or seventh argument false, or the third true, refuses.
        assertTrue(ObserverModel.canAppearNaturally(true, false, false, false, 500L, 500L, true));
        assertFalse(ObserverModel.canAppearNaturally(true, false, false, false, 499L, 500L, true));
        assertFalse(ObserverModel.canAppearNaturally(true, false, true, false, 500L, 500L, true));
        assertFalse(ObserverModel.canAppearNaturally(false, false, false, false, 500L, 500L, true));
        assertFalse(ObserverModel.canAppearNaturally(true, false, false, false, 500L, 500L, false));
    }

    private static void spawnAt(BlockPos position) {
        assertPrintedLine(TellenexFixture.enter("/tellenex story observer spawn Player " + position.getX() + " " + position.getY() + " "
                + position.getZ()), "Observers spawned: 1, failed: 0");
    }

    /** Runs the lines, then expects the count of active observers (0 or 1) and stands in the level. */
    private static void assertActive(int count, String... lines) {
        TellenexFixture.enter(lines);
        assertPrintedLine(TellenexFixture.enter("/tellenex story observer status"), "Active observers: " + count);
        assertEquals(count, stands().size());
    }

    /**
     * Removed stands are filtered out, so a dismissed stand still present in the entity list is
     * not counted.
     */
    private static List<ObserverArmorStand> stands() {
        return StreamSupport.stream(TellenexFixture.player().level().getAllEntities().spliterator(), false)
                .filter(entity -> entity instanceof ObserverArmorStand && !entity.isRemoved())
                .map(ObserverArmorStand.class::cast).toList();
    }
}
