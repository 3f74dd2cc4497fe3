/*
 * Tests for restraints (collar, handcuffs, lockpick, restraint key, leash) played through the
 * fixture player, with Scene joining other players and undoing changes, plus direct checks of
 * RestraintModel's pure functions. State is read back from RestraintService and from the saved
 * data that Scene.restraints returns. Tests also write that saved data directly to put a restraint
 * on without the timed application. The number after :interact is a count of ticks of held use:
 * the timings are traced by the host().tick(1) steps that follow.
 */
package dev.tellenex.social;

import static dev.tellenex.testing.TellenexFixture.enter;
import static dev.tellenex.testing.TellenexFixture.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.testing.TellenexFixture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class RestraintTest {
    /**
     * Fetched once for the whole class; restraintService brings the fixture up before the lookup.
     */
    private static final RestraintService SERVICE = Scene.restraintService();

    private static ItemStack owned(ItemStack stack, ServerPlayer owner) {
        // The owner component records both the UUID and the plain name, which the status line
        // prints as owner and captor.
        stack.set(AdminItems.RESTRAINT_OWNER, new RestraintOwnerData(owner.getUUID(), owner.getPlainTextName()));
        return stack;
    }

    private static ItemStack enchanted(ItemStack stack, String... enchantments) {
        for (String id : enchantments) {
            // Each listed enchantment is added at level 1; orElseThrow fails the test on an
            // unknown id.
            stack.enchant(TellenexFixture.player().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .get(Identifier.parse(id)).orElseThrow(), 1);
        }
        return stack;
    }

    @Test
    void collarGoesOnOverFourSecondsOnlyBelowHalfHealthAndComesOffWithTheKey() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.join("CollarBob");
            scene.face(bob);
            enter(":give tellenex:collar");
            // At full health the target is refused.
            assertTrue(enter(":interact CollarBob 1").contains("[action bar] They are too healthy to restrain."));

            // 9 health out of a maximum of 20 is below half, so the collar can now be forced on.
            bob.setHealth(9.0F);
            // Handcuffs on the fixture player itself block the attempt; the cuffs are then
            // cleared.
            Scene.restraints().setHandcuffs(scene.player.getUUID(), new ItemStack(AdminItems.HANDCUFFS), 420);
            assertTrue(enter(":interact CollarBob 1").contains("[action bar] Your hands are bound."));
            Scene.restraints().clearAll(scene.player.getUUID());
            // 79 ticks are not enough; the extra tick below makes 80 ticks (four seconds), and
            // then the collar goes on and leaves the hand.
            enter(":interact CollarBob 79");
            assertFalse(SERVICE.hasCollar(bob.getUUID()));
            host().tick(1);
            assertTrue(SERVICE.hasCollar(bob.getUUID()));
            assertTrue(scene.player.getMainHandItem().isEmpty());
            assertEquals("Player", Scene.restraints().collar(bob.getUUID()).get(AdminItems.RESTRAINT_OWNER).ownerName());

            // Sneaking with the key for 40 ticks takes the collar off, returns it to the inventory
            // and costs the key one point of durability.
            enter(":give tellenex:restraint_key", ":sneak on", ":interact CollarBob 40");
            assertFalse(SERVICE.hasCollar(bob.getUUID()));
            assertTrue(scene.player.getInventory().contains(stack -> stack.is(AdminItems.COLLAR)));
            assertEquals(1, scene.player.getMainHandItem().getDamageValue());
        }
    }

    @Test
    void applyingStopsWithoutTheHeldUseAndCuffsArePicked() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.join("CuffBob");
            bob.setHealth(5.0F);
            scene.face(bob);
            enter(":give tellenex:handcuffs");
            // Ten ticks of use followed by eight ticks without use cancel the application.
            assertTrue(enter(":interact CuffBob 10", ":wait 8").contains("[action bar] Cancelled."));
            assertFalse(SERVICE.hasHandcuffs(bob.getUUID()));

            // The cuffs are put on directly, with the fixture player as owner and integrity 420.
            Scene.restraints().setHandcuffs(bob.getUUID(), owned(new ItemStack(AdminItems.HANDCUFFS), scene.player), 420);
            // As with the collar, the pick works only on the 160th tick, one tick after the 159
            // held here.
            enter(":give tellenex:lockpick", ":interact CuffBob 159");
            assertTrue(SERVICE.hasHandcuffs(bob.getUUID()));
            host().tick(1);
            assertFalse(SERVICE.hasHandcuffs(bob.getUUID()));
            assertEquals(1, scene.player.getMainHandItem().getDamageValue());
            assertTrue(scene.player.getInventory().contains(stack -> stack.is(AdminItems.HANDCUFFS)));
        }
    }

    @Test
    void struggleWearsTheCuffsDownAtMostSixASecondAndBreaksThem() {
        try (Scene scene = new Scene()) {
            Scene.restraints().setHandcuffs(scene.player.getUUID(), new ItemStack(AdminItems.HANDCUFFS), 10);
            host().tick(5);
            BlockPos below = scene.player.blockPosition().below();
            List<String> bound = enter(":useon " + below.getX() + " " + below.getY() + " " + below.getZ());
            assertTrue(bound.contains("[action bar] Your hands are bound."), () -> "got " + bound);

            // Seven clicks in one burst take only 6 off the integrity of 10, which leaves 4. This
            // is the per-second cap that afterStruggle applies as 10 - min(7, 6).
            for (int click = 0; click < 7; click++) {
                enter(":hold key.attack 1");
            }
            assertEquals(4, Scene.restraints().integrity(scene.player.getUUID()));

            enter(":wait 10");
            // After the wait, four more clicks take the remaining 4. Cuffs broken this way are
            // gone, not returned to the inventory.
            for (int click = 0; click < 4; click++) {
                enter(":hold key.attack 1");
            }
            assertFalse(SERVICE.hasHandcuffs(scene.player.getUUID()));
            assertFalse(scene.player.getInventory().contains(stack -> stack.is(AdminItems.HANDCUFFS)));
        }
    }

    @Test
    void rhythmEscapeNeedsSolitudeAndEveryBeatInTime() {
        try (Scene scene = new Scene()) {
            Scene.restraints().setHandcuffs(scene.player.getUUID(), new ItemStack(AdminItems.HANDCUFFS), 420);
            ServerPlayer bob = scene.join("RhythmBob");
            host().tick(5);
            // Another player nearby blocks the escape attempt from starting.
            assertTrue(enter(":key key.tellenex.escape_restraint", ":wait 1")
                    .contains("[action bar] You cannot escape with others nearby."));
            scene.leave(bob);

            // Pressing use as the first beat loses the rhythm; the passing run below starts with
            // attack.
            assertTrue(enter(":key key.tellenex.escape_restraint", ":wait 19", ":hold key.use 1")
                    .contains("[action bar] You lost the rhythm."));
            // Pressing nothing for 30 ticks also loses the rhythm.
            assertTrue(enter(":key key.tellenex.escape_restraint", ":wait 30").contains("[action bar] You lost the rhythm."));
            assertTrue(SERVICE.hasHandcuffs(scene.player.getUUID()));

            // This has the same 19-tick lead-in as the first failing attempt, then beats
            // alternating attack and use, each followed by an 18-tick wait. Up to 60 beats are
            // queued; the escape ends the run early, and the cuffs go back to the inventory.
            List<String> beats = new ArrayList<>(List.of(":key key.tellenex.escape_restraint", ":wait 19"));
            for (int beat = 0; beat < 60; beat++) {
                beats.add(beat % 2 == 0 ? ":hold key.attack 1" : ":hold key.use 1");
                beats.add(":wait 18");
            }
            List<String> printed = enter(beats.toArray(String[]::new));
            assertTrue(printed.contains("You slipped out of the handcuffs!"));
            assertFalse(printed.contains("[action bar] You lost the rhythm."));
            assertFalse(SERVICE.hasHandcuffs(scene.player.getUUID()));
            assertTrue(scene.player.getInventory().contains(stack -> stack.is(AdminItems.HANDCUFFS)));
        }
    }

    @Test
    void enchantmentsLeashSearchAndModeratorCommands() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.join("LeashBob");
            scene.face(bob);
            bob.setHealth(10.0F);
            bob.getInventory().add(new ItemStack(Items.SUGAR));
            // The collar carries healing and spiked. Twenty ticks bring regeneration, and
            // attacking the wearer hurts the attacker.
            Scene.restraints().setCollar(bob.getUUID(), enchanted(owned(new ItemStack(AdminItems.COLLAR), scene.player),
                    "tellenex:healing", "tellenex:spiked"));
            Scene.restraints().setHandcuffs(bob.getUUID(), owned(new ItemStack(AdminItems.HANDCUFFS), scene.player), 420);
            host().tick(20);
            assertTrue(bob.hasEffect(MobEffects.REGENERATION));
            enter(":attack LeashBob");
            assertTrue(scene.player.getHealth() < scene.player.getMaxHealth());

            // A lead used on the cuffed player leashes them.
            enter(":give minecraft:lead", ":interact LeashBob 1");
            assertTrue(SERVICE.isLeashed(bob.getUUID()));
            // Slot 8 is selected before the sneaking interaction, which opens the target's
            // inventory as a chest menu; the sugar sits in its first slot.
            enter(":slot 8", ":sneak on", ":interact LeashBob 1", ":sneak off");
            ChestMenu search = assertInstanceOf(ChestMenu.class, scene.player.containerMenu);
            assertTrue(search.getContainer().getItem(0).is(Items.SUGAR));

            // The status line shows the collar's enchantment levels, including tight_leash=0 for
            // one that is absent, and the cuffs' integrity.
            assertEquals(List.of("LeashBob: collar=true owner=Player color=#18181B healing=1 tight_leash=0 spiked=1; "
                    + "cuffs=true captor=Player integrity=420; leash=true"), enter("/tellenex restraint status LeashBob"));
            // setowner rewrites only the captor of the cuffs; the integrity stays at 420.
            enter("/tellenex restraint setowner cuffs LeashBob LeashBob");
            assertTrue(enter("/tellenex restraint status LeashBob").getFirst().contains("captor=LeashBob integrity=420"));
            // remove all clears every restraint and the leash, and returns the collar to the
            // wearer's inventory.
            enter("/tellenex restraint remove all LeashBob");
            assertEquals(List.of("LeashBob: none"), enter("/tellenex restraint status LeashBob"));
            assertFalse(SERVICE.isLeashed(bob.getUUID()));
            assertTrue(bob.getInventory().contains(stack -> stack.is(AdminItems.COLLAR)));

            scene.player.setPermissions(PermissionSet.NONE);
            // Without permissions the status command no longer answers with the status line;
            // Scene.close restores the permissions.
            assertFalse(enter("/tellenex restraint status LeashBob").getFirst().startsWith("LeashBob"));
        }
    }

    @Test
    void modelGatesAndPulls() {
        // Forcing on needs health strictly below the fraction of maximum: 9.9 < 10 passes, 10 does
        // not, and NaN never does.
        assertTrue(RestraintModel.canForceApply(9.9F, 20.0F, 0.5));
        assertFalse(RestraintModel.canForceApply(10.0F, 20.0F, 0.5));
        assertFalse(RestraintModel.canForceApply(Float.NaN, 20.0F, 0.5));
        // 10 - min(7, 5) = 5; 2 - 5 stops at 0; a cap of 0 throws.
        assertEquals(5, RestraintModel.afterStruggle(10, 7, 5));
        assertEquals(0, RestraintModel.afterStruggle(2, 5, 5));
        assertThrows(IllegalArgumentException.class, () -> RestraintModel.afterStruggle(1, 1, 0));
        // A beat counts within four ticks either side of the expected tick: 96 and 104 hit, 105
        // misses.
        assertTrue(RestraintModel.rhythmHit(96, 100) && RestraintModel.rhythmHit(104, 100));
        assertFalse(RestraintModel.rhythmHit(105, 100));
        assertEquals(2.0, RestraintModel.pullStartDistance(5, 4.0));
        // The pull is zero at the first bound, 0.09 at the second, 0.13 at 8 and zero again at the
        // last bound; equal first and second bounds throw.
        assertEquals(0.0, RestraintModel.pullStrength(4.0, 4.0, 6.0, 10.0));
        assertEquals(0.09, RestraintModel.pullStrength(6.0, 4.0, 6.0, 10.0), 1e-9);
        assertEquals(0.13, RestraintModel.pullStrength(8.0, 4.0, 6.0, 10.0), 1e-9);
        assertEquals(0.0, RestraintModel.pullStrength(10.0, 4.0, 6.0, 10.0));
        assertThrows(IllegalArgumentException.class, () -> RestraintModel.pullStrength(5.0, 4.0, 4.0, 10.0));
    }
}
