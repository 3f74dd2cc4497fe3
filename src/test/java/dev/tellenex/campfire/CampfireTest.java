/*
 * Checks the campfire timer through fixture commands, reading the stored expiry game times from
 * CampfireTimerSavedData. A placed campfire must start unlit; lighting it with flint and steel
 * stores one timer 12000 ticks ahead, and the fire goes out when that time comes, which also
 * clears the entry. Setting a lit campfire by command starts no timer, putting the fire out drops
 * its timer, and relighting stores a new one.
 */
package dev.tellenex.campfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.testing.TellenexFixture;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Player-placed campfires start unlit, and one lit by the player burns out when its timer ends. */
class CampfireTest {
    /**
     * GROUND is the block the campfire is used on; FIRE, one block up, is where the placed
     * campfire ends up.
     */
    private static final BlockPos GROUND = new BlockPos(-238, 72, 820);
    private static final BlockPos FIRE = GROUND.above();

    @BeforeEach
    void standAtTheSpawn() {
        // Puts the player beside the target column before each test, so the :useon commands act
        // from the same spot.
        TellenexFixture.enter(":tp -239.5 73 820.5");
    }

    @Test
    void aPlacedCampfireStartsUnlitAndOnceLitBurnsOutAfterTenMinutes() {
        ServerLevel level = TellenexFixture.server().overworld();
        TellenexFixture.enter(":give minecraft:campfire", ":useon -238 72 820");
        assertTrue(level.getBlockState(FIRE).is(Blocks.CAMPFIRE));
        assertFalse(level.getBlockState(FIRE).getValue(CampfireBlock.LIT));

        TellenexFixture.enter(":give minecraft:flint_and_steel", ":useon -238 73 820", ":wait 1");
        // The expected expiry is the game time after the one-tick wait plus 12000 ticks, which is
        // ten minutes at 20 ticks per second.
        long litAt = level.getGameTime();
        assertTrue(level.getBlockState(FIRE).getValue(CampfireBlock.LIT));
        assertEquals(List.of(litAt + 12_000L), expiries());

        // After 11998 ticks the fire is still lit; the next two ticks reach the expiry, after
        // which it is out and its entry gone.
        TellenexFixture.enter(":wait " + (12_000L - 2L));
        assertTrue(level.getBlockState(FIRE).getValue(CampfireBlock.LIT));
        TellenexFixture.enter(":wait 2");
        assertFalse(level.getBlockState(FIRE).getValue(CampfireBlock.LIT));
        assertEquals(List.of(), expiries());
        // Clears the fire so the next test starts from air.
        TellenexFixture.enter(":setblock -238 73 820 minecraft:air");
    }

    @Test
    void onlyAnIgnitionStartsATimerWhichEndsWhenTheFireIsPutOutAndStartsAnewOnRelighting() {
        // A lit campfire set by command gets no timer.
        TellenexFixture.enter(":setblock -238 73 820 minecraft:campfire", ":wait 1");
        assertEquals(List.of(), expiries());
        TellenexFixture.enter(":setblock -238 73 820 minecraft:campfire[lit=false]", ":give minecraft:flint_and_steel", ":useon -238 73 820", ":wait 1");
        assertEquals(1, expiries().size());

        // Replacing it with an unlit campfire counts as putting it out and removes its timer.
        TellenexFixture.enter(":setblock -238 73 820 minecraft:campfire[lit=false]", ":wait 1");
        assertEquals(List.of(), expiries());
        // Relighting five ticks later stores a fresh expiry from the current game time instead of
        // the old one.
        TellenexFixture.enter(":wait 5", ":useon -238 73 820", ":wait 1");
        assertEquals(List.of(TellenexFixture.server().overworld().getGameTime() + 12_000L), expiries());
        TellenexFixture.enter(":setblock -238 73 820 minecraft:air", ":wait 1");
    }

    private static List<Long> expiries() {
        return TellenexFixture.server().getDataStorage().computeIfAbsent(CampfireTimerSavedData.TYPE).timers().stream()
                .map(CampfireTimerEntry::expiresAtGameTime).toList();
    }
}
