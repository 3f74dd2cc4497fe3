/*
 * Checks that the tab list is refreshed within a second (20 ticks) with its header, footer and
 * coloured names. It also checks the pure TabListService.colorFor rule that picks a name colour
 * from the away flag and the dimension.
 */
package dev.tellenex.social;

import static dev.tellenex.testing.TellenexFixture.enter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class TabListTest {
    @Test
    void everySecondTheTabListGetsItsHeaderFooterAndColouredNames() {
        List<String> tab = enter(":wait 20", ":tab");
        assertTrue(tab.contains("[tab] mc.example"), () -> "got " + tab);
        // #55FF55 is the colour of ChatFormatting.GREEN, which is what an overworld player gets.
        assertTrue(tab.contains("[tab] Player #55FF55"), () -> "got " + tab);
        // The last tab line ends with a count out of 8.
        assertTrue(tab.getLast().matches("\\[tab] .*: \\d+/8"), () -> "got " + tab);
    }

    @Test
    void awayPlayersAreBlueWhateverTheDimension() {
        // The away flag wins over any dimension. Otherwise the Nether gives red, the End light
        // purple and the Overworld green.
        assertEquals(ChatFormatting.BLUE, TabListService.colorFor(true, Level.NETHER));
        assertEquals(ChatFormatting.RED, TabListService.colorFor(false, Level.NETHER));
        assertEquals(ChatFormatting.LIGHT_PURPLE, TabListService.colorFor(false, Level.END));
        assertEquals(ChatFormatting.GREEN, TabListService.colorFor(false, Level.OVERWORLD));
    }
}
