/*
 * Checks a magnetic storm under a meteor arc in crisis while the player holds a compass and a
 * meteorite fragment. Within 160 ticks the compass warning is printed, an electric spark particle
 * is sent at the player's exact x and z, and the navigation service's adjusted yaw differs from
 * the player's real yaw. The given items are removed at the end, because DisasterSteps.cleanUp
 * does not touch the inventory.
 */
package dev.tellenex.disasters;

import static dev.tellenex.disasters.DisasterSteps.arc;
import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static dev.tellenex.disasters.DisasterSteps.enter;
import static dev.tellenex.disasters.DisasterSteps.overworld;
import static dev.tellenex.testing.TellenexFixture.startEvent;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.cosmos.CosmosItems;
import dev.tellenex.testing.TellenexFixture;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MagneticStormTest {
    @AfterEach
    void cleanUp() {
        DisasterSteps.cleanUp();
    }

    @Test
    void aMagneticStormWarnsCompassHoldersMarksMeteoriteCarriersAndTurnsLocatorYaw() {
        ServerPlayer player = TellenexFixture.player();
        enter(":give tellenex:meteorite_fragment", ":give minecraft:compass");
        arc("meteor", "crisis");
        startEvent("/tellenex events start magnetic_storm 1 15");

        assertPrinted(enter(":wait 160"), "Your compass needle spins wildly.");
        // The spark must be sent at exactly the player's x and z, which marks the fragment
        // carrier.
        assertTrue(overworld().sentParticles().stream().anyMatch(sent -> sent.particle() == ParticleTypes.ELECTRIC_SPARK
                && sent.x() == player.getX() && sent.z() == player.getZ()));
        // The storm turns the yaw given to locators away from where the player actually faces.
        assertNotEquals(player.getYRot(), NavigationInterferenceService.adjustedYaw(player));

        // Checks every inventory slot and empties any holding a compass or a meteorite fragment,
        // since the items may sit in any slot.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(Items.COMPASS) || stack.is(CosmosItems.METEORITE_FRAGMENT)) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
    }
}
