/*
 * Tests the sit feature through the fixture's command driver and the runtime's SitService. A
 * player who is in the air cannot sit, a player on the ground holds the sitting pose until moved,
 * and a forced sit ignores /sit and movement until its tick count runs out. Each test opens a
 * Scene with try-with-resources, so the scene is closed even when an assertion fails.
 */
package dev.tellenex.social;

import static dev.tellenex.testing.TellenexFixture.enter;
import static dev.tellenex.testing.TellenexFixture.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;

import java.util.Locale;

import net.minecraft.world.entity.Pose;

import org.junit.jupiter.api.Test;

class SitTest {
    @Test
    void sitHoldsTheSittingPoseOnTheGroundUntilThePlayerMoves() {
        try (Scene scene = new Scene()) {
            SitService sits = Tellenex.runtime().context().services().require(SitService.class);
            double x = scene.player.getX();
            double y = scene.player.getY();
            double z = scene.player.getZ();
            // Locale.ROOT keeps the decimal point a dot whatever the default locale is, so the :tp
            // arguments parse. Three blocks up the player is airborne, so this /sit must not start
            // a sit.
            enter(String.format(Locale.ROOT, ":tp %s %s %s", x, y + 3.0, z), ":wait 1", "/sit");
            assertFalse(sits.isSitting(scene.player.getUUID()));

            enter(String.format(Locale.ROOT, ":tp %s %s %s", x, y, z), ":wait 1", "/sit", ":wait 5");
            assertEquals(Pose.SITTING, scene.player.getPose());
            // A sitting player's bounding box is expected to be 1.0 high.
            assertEquals(1.0F, scene.player.getBbHeight());
            // Moving half a block is enough to end an ordinary sit and restore the standing pose.
            enter(String.format(Locale.ROOT, ":tp %s %s %s", x + 0.5, y, z), ":wait 1");
            assertFalse(sits.isSitting(scene.player.getUUID()));
            assertEquals(Pose.STANDING, scene.player.getPose());

            // A pose set by hand, with no sit held in the service, survives a tick untouched. The
            // pose is put back to standing so the scene ends upright.
            scene.player.setPose(Pose.SITTING);
            host().tick(1);
            assertEquals(Pose.SITTING, scene.player.getPose());
            scene.player.setPose(Pose.STANDING);
        }
    }

    @Test
    void aForcedSitCannotBeEndedEarlyAndEndsOnTime() {
        try (Scene scene = new Scene()) {
            SitService sits = Tellenex.runtime().context().services().require(SitService.class);
            host().tick(1);
            assertTrue(sits.forceSit(scene.player, 40));
            // Either the /sit or the half-block move would end an ordinary sit, but the forced sit
            // outlasts both and 38 further ticks.
            enter("/sit", ":tp " + (scene.player.getX() + 0.5) + " " + scene.player.getY() + " " + scene.player.getZ(), ":wait 38");
            assertTrue(sits.isSitting(scene.player.getUUID()));
            // A second forceSit while already forced is accepted. Two ticks later the sit is over
            // and the pose is standing.
            assertTrue(sits.forceSit(scene.player, 1));
            host().tick(2);
            assertFalse(sits.isSitting(scene.player.getUUID()));
            assertEquals(Pose.STANDING, scene.player.getPose());
        }
    }
}
