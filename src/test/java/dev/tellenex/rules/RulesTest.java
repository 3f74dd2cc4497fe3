/*
 * Tests that switch the server's rule preset between season and vanilla with the /tellenex rules
 * command, then check the effect through the lines the fixture player's client printed. The death
 * and advancement helpers each set off one chat-announced event and return the lines printed in
 * the tick after it, so a test can look for the event's translation key. The AfterEach step puts
 * vanilla rules back after every test, so a test that ends under season rules does not affect the
 * next one.
 */
package dev.tellenex.rules;

import static dev.tellenex.testing.TellenexFixture.enter;
import static dev.tellenex.testing.TellenexFixture.host;
import static dev.tellenex.testing.TellenexFixture.player;
import static dev.tellenex.testing.TellenexFixture.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RulesTest {
    @AfterEach
    void vanilla() {
        // JUnit runs this even when a test fails, so season rules never carry over into another
        // test.
        enter("/tellenex rules vanilla");
    }

    /** A player joins and dies; returns what the fixture player's client printed meanwhile. */
    private static List<String> death(String name) {
        ServerPlayer dying = host().join(name);
        // 100 magic damage is meant to kill the newly joined player at once, which brings up a
        // death message.
        dying.hurtServer(dying.level(), dying.damageSources().magic(), 100.0F);
        // Waiting one tick lets the announcement reach the fixture client before the printed lines
        // are collected.
        List<String> printed = enter(":wait 1");
        // The dead player is disconnected so it does not stay on the server for later tests.
        dying.connection.disconnect(Component.literal("Test over"));
        return printed;
    }

    private static List<String> advancement(String path) {
        // A new advancement with the id tellenex:test/<path> is built in place and awarded to the
        // fixture player, so there is no need to complete real criteria.
        player().getAdvancements().award(new AdvancementHolder(Identifier.parse("tellenex:test/" + path), Component.literal(path)));
        return enter(":wait 1");
    }

    @Test
    void seasonTurnsTheFiveRulesAndVanillaTurnsThemBack() {
        assertEquals(List.of("Season rules applied."), enter("/tellenex rules season"));
        // Season rules turn coordinates, name tags, death messages and advancements off, and turn
        // invisible item frames on.
        assertEquals(List.of("Coordinates: false, name tags: false, death messages: false, advancements: false, invisible item frames: true"),
                enter("/tellenex rules status"));
        assertEquals(List.of("Vanilla rules applied."), enter("/tellenex rules vanilla"));
        assertEquals(List.of("Coordinates: true, name tags: true, death messages: true, advancements: true, invisible item frames: false"),
                enter("/tellenex rules status"));
    }

    @Test
    void deathMessagesAndAdvancementsAreAnnouncedOnlyUnderVanillaRules() {
        enter("/tellenex rules season");
        // contains matches only a whole printed line, so this looks for a line that is exactly the
        // translation key.
        assertFalse(death("QuietDeath").contains("death.attack.magic"));
        assertFalse(advancement("quiet").contains("chat.type.advancement.task"));
        enter("/tellenex rules vanilla");
        assertTrue(death("LoudDeath").contains("death.attack.magic"));
        assertTrue(advancement("loud").contains("chat.type.advancement.task"));
    }

    @Test
    void playersWithoutModeratorRightsLoseTheCoordinateLinesOfF3() {
        PermissionSet permissions = player().permissions();
        // The finally block restores the original permissions and sends a second :f3, even if an
        // assertion fails.
        try {
            enter("/tellenex rules season", ":wait 1", ":f3");
            // The fixture player still has its own permissions at this point, so the coordinate
            // line is still shown.
            assertTrue(enter(":screen").stream().anyMatch(line -> line.startsWith("[screen] XYZ:")));

            player().setPermissions(PermissionSet.NONE);
            // The rule is set on the server directly because, without permissions, the player can
            // no longer use /tellenex, as the last check shows.
            server().getGameRules().set(TellenexGameRules.SHOW_NAME_TAGS, true, server());
            List<String> screen = enter(":wait 1", ":screen");
            assertTrue(screen.stream().anyMatch(line -> line.startsWith("[screen] Facing:")), () -> "got " + screen);
            // The Facing line proves that the debug screen is open, while the XYZ, Block and Chunk
            // lines must all be gone; on failure the supplier prints the whole screen.
            assertTrue(screen.stream().noneMatch(line -> line.matches("\\[screen] (XYZ|Block|Chunk):.*")), () -> "got " + screen);
            assertFalse(enter("/tellenex rules status").getFirst().startsWith("Coordinates"));
        } finally {
            player().setPermissions(permissions);
            enter(":f3");
        }
    }
}
