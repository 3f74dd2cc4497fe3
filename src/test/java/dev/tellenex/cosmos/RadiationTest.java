/*
 * Checks that meteorite blocks irradiate their surroundings. A block two blocks from the player
 * raises the player's sickness stage, applies the RADIATION effect, shows as high on the dosimeter
 * and reaches the client's radiation state. Removing it returns both the dosimeter and the client
 * to normal. A second test places zombies at 3 and 10 blocks from the source: a meteorite block
 * reaches only the near one, while meteorite essence also reaches the far one. Finally blocks
 * restore the block, sickness, held item and health, so the shared player is unchanged for later
 * tests.
 */
package dev.tellenex.cosmos;

import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.client.TellenexClient;
import dev.tellenex.network.RadiationStatePayload;
import dev.tellenex.testing.TellenexFixture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class RadiationTest {
    @Test
    void aMeteoriteBlockNearbyRaisesThePlayersStageAndTheDosimeterAndClientShowIt() {
        ServerPlayer player = TellenexFixture.player();
        // The source is two blocks along x from the player's feet, and its old state is kept so it
        // can be put back.
        BlockPos source = player.blockPosition().offset(2, 0, 0);
        BlockState was = player.level().getBlockState(source);
        try {
            // The 40-tick wait lets exposure take effect before the dosimeter is given and used.
            TellenexFixture.enter(setblock(source, "tellenex:meteorite_block"), ":wait 40", ":give tellenex:dosimeter");
            assertPrinted(TellenexFixture.enter(":use"), "[action bar] Radiation: high");
            // The expected client severity comes from the model for argument 4.0 and a METEORITE
            // source, compared within 1e-6.
            double severity = RadiationModel.sourceSeverity(4.0, RadiationModel.Source.METEORITE);
            assertEquals(severity, TellenexClient.radiationState().current().map(RadiationStatePayload::severity).orElseThrow(), 1e-6);
            assertTrue(player.hasEffect(CosmosEffects.RADIATION));
            // Being near the block must have moved the radiation sickness to stage 2.
            assertPrinted(TellenexFixture.enter("/tellenex disease status Player"), "radiation sickness stage: 2");

            player.level().setBlock(source, was, 3);
            TellenexFixture.enter(":wait 40");
            assertPrinted(TellenexFixture.enter(":use"), "[action bar] Radiation: normal");
            // Once the source is gone and 40 ticks have passed, the client severity must be
            // exactly zero.
            assertEquals(0.0, TellenexClient.radiationState().current().map(RadiationStatePayload::severity).orElseThrow());
        } finally {
            player.level().setBlock(source, was, 3);
            // Sets radiation sickness back to 0 and waits so the change takes effect before the
            // next test.
            TellenexFixture.enter("/tellenex disease give Player radiation_sickness 0", ":wait 40");
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setHealth(player.getMaxHealth());
        }
    }

    @Test
    void meteoriteIrradiatesMobsWithinEightBlocksAndEssenceWithinTwelve() {
        ServerLevel level = TellenexFixture.server().overworld();
        // The source is 30 blocks along z from the player, and each zombie is offset along x from
        // it.
        BlockPos source = TellenexFixture.player().blockPosition().offset(0, 0, 30);
        BlockState was = level.getBlockState(source);
        Mob near = zombie(level, source.offset(3, 0, 0));
        Mob far = zombie(level, source.offset(10, 0, 0));
        try {
            level.setBlock(source, CosmosBlocks.METEORITE_BLOCK.defaultBlockState(), 3);
            TellenexFixture.enter(":wait 80");
            assertTrue(near.hasEffect(CosmosEffects.RADIATION));
            // Falling health shows that radiation hurts mobs, not only marks them.
            assertTrue(near.getHealth() < near.getMaxHealth());
            assertFalse(far.hasEffect(CosmosEffects.RADIATION));

            // Replacing the block with essence, with the zombies unmoved, reaches the zombie 10
            // blocks away within 20 ticks.
            level.setBlock(source, CosmosBlocks.METEORITE_ESSENCE.defaultBlockState(), 3);
            TellenexFixture.enter(":wait 20");
            assertTrue(far.hasEffect(CosmosEffects.RADIATION));
        } finally {
            level.setBlock(source, was, 3);
            near.discard();
            far.discard();
        }
    }

    private static Mob zombie(ServerLevel level, BlockPos at) {
        Mob zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        // Adding 0.5 to x and z centres the zombie on the block.
        zombie.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(zombie);
        return zombie;
    }

    private static String setblock(BlockPos at, String block) {
        return ":setblock " + at.getX() + " " + at.getY() + " " + at.getZ() + " " + block;
    }

}
