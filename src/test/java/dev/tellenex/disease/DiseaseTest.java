/*
 * Tests diseases in the running test server: an outbreak infects the player and medicine cures it,
 * infection stage follows severity and elapsed time, a sleep disease refuses the bed a fixed
 * number of times, radiation sickness lasts beyond exposure, and outbreaks spread among mobs.
 * Infections are forced straight into PlayerDiseaseSavedData through diseases() where a test needs
 * an exact start time or severity, and read back through the status command. Each test undoes its
 * blocks, items, effects and infections in a finally block, since the player, world and saved data
 * are shared between tests.
 */
package dev.tellenex.disease;

import static dev.tellenex.testing.TellenexFixture.assertPrinted;
import static dev.tellenex.testing.TellenexFixture.startEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.cosmos.CosmosBlocks;
import dev.tellenex.cosmos.CosmosEffects;
import dev.tellenex.disease.persistence.PlayerDiseaseSavedData;
import dev.tellenex.testing.TellenexFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class DiseaseTest {
    @Test
    void anOutbreakInfectsThePlayerAndOneDoseOfMedicineCuresIt() {
        // Intensity 1.0 makes the outbreak certain to reach the one fixture player, as the status
        // line below expects.
        UUID id = startEvent("/tellenex events start disease_outbreak 1.0 15");
        try {
            TellenexFixture.enter(":wait 80");
            // The status line counts infected players first; the fixture has only one.
            assertPrinted(TellenexFixture.enter("/tellenex events status " + id), "Outbreak: 1 players and ");
            assertPrinted(TellenexFixture.enter("/tellenex disease status Player"), "infected: true, infection stage: 0");

            // Two doses are given so the second use can show that a healthy player's medicine is
            // refused and not used up.
            TellenexFixture.enter(":give tellenex:infection_medicine 2");
            assertPrinted(TellenexFixture.enter(":use"), "[action bar] The infection is gone.");
            assertPrinted(TellenexFixture.enter("/tellenex disease status Player"), "infected: false");
            assertPrinted(TellenexFixture.enter(":use"), "[action bar] You have no infection to treat.");
            // One of the two doses remains: the cure used one, the refused second use used none.
            assertEquals(1, player().getMainHandItem().getCount());
        } finally {
            // Stopping with keep leaves the world as the event made it; the medicine is cleared
            // from the hand for later tests.
            TellenexFixture.enter("/tellenex events stop " + id + " keep");
            player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void anInfectionShowsItsStageAfterIncubationCappedByItsSeverityWithSymptoms() {
        // Waits until game time is at least 4000 so the start time below is not negative; at game
        // time 1500 it waits 2500 ticks and started becomes 0.
        TellenexFixture.enter(":wait " + Math.max(0L, 4_000L - level().getGameTime()));
        long started = level().getGameTime() - 4_000L;
        // An infection begun 4000 ticks ago is past its incubation, so its stage is set by
        // severity alone.
        diseases().forceInfect(player().getUUID(), started, 1.0, DiseaseModel.PROFILE_HEALTH_REDUCTION);
        // One second of ticks lets the disease update apply the new stage, effects and health.
        TellenexFixture.enter(":wait 20");
        assertPrinted(TellenexFixture.enter("/tellenex disease status Player"), "infected: true, infection stage: 2");
        // The effect amplifier is the stage less one, so stage 2 shows as amplifier 1.
        assertEquals(1, player().getEffect(DiseaseEffects.INFECTION).getAmplifier());
        assertTrue(player().hasEffect(MobEffects.WEAKNESS) && player().hasEffect(MobEffects.HUNGER));
        // Severity 1.0 at stage 2 cuts maximum health to 70 percent: 20 times 0.7 is 14.
        assertEquals(20.0F * 0.7F, player().getMaxHealth(), 1e-4);

        // Forcing a new infection with the same start replaces the old one, so only severity
        // changes.
        diseases().forceInfect(player().getUUID(), started, 0.2, DiseaseModel.PROFILE_HEALTH_REDUCTION);
        TellenexFixture.enter(":wait 20");
        assertPrinted(TellenexFixture.enter("/tellenex disease status Player"), "infected: true, infection stage: 1");
        // Stage 1 cuts maximum health to 85 percent, 17 of 20.
        assertEquals(20.0F * 0.85F, player().getMaxHealth(), 1e-4);
        // Stage one weakens only in a pulse, once every 320 ticks.
        player().removeEffect(MobEffects.WEAKNESS);
        // Sixteen waits of 20 ticks span 320 ticks, one full pulse interval; the loop stops as
        // soon as weakness returns.
        for (int second = 0; second < 16 && !player().hasEffect(MobEffects.WEAKNESS); second++) {
            TellenexFixture.enter(":wait 20");
        }
        assertTrue(player().hasEffect(MobEffects.WEAKNESS));

        // Clearing the infection and waiting a second must restore the full 20 health.
        diseases().clear(player().getUUID());
        TellenexFixture.enter(":wait 20");
        assertEquals(20.0F, player().getMaxHealth(), 1e-4);
        clearEffects();
    }

    @Test
    void aBadSleeperIsRefusedTheBedUntilTheirStableCountOfTriesThenWakesUnrested() {
        // A bed placed two blocks away is used through :useon with its coordinates.
        BlockPos bed = player().blockPosition().offset(0, 0, -2);
        BlockState was = level().getBlockState(bed);
        // Flag 3 updates neighbours and sends the change to clients.
        level().setBlock(bed, Blocks.RED_BED.defaultBlockState(), 3);
        diseases().forceInfect(player().getUUID(), level().getGameTime(), 0.1, DiseaseModel.PROFILE_SLEEP_RESISTANCE);
        try {
            // The number of tries comes from the player's UUID and the world seed, so it is stable
            // for one player in one world.
            int required = DiseaseModel.sleepAttemptsRequired(player().getUUID(), TellenexFixture.server().getSeed());
            String use = ":useon " + bed.getX() + " " + bed.getY() + " " + bed.getZ();
            // Each try before the required one is refused with one action-bar message; if required
            // is 1 the loop does not run.
            for (int attempt = 1; attempt < required; attempt++) {
                assertEquals(1, actionBar(TellenexFixture.enter(use)), "attempt " + attempt);
            }
            // The required try prints no refusal because the player gets into bed.
            assertEquals(0, actionBar(TellenexFixture.enter(use)));
            // Waking one second later prints one message about not resting.
            assertEquals(1, actionBar(TellenexFixture.enter(":wait 20")));
        } finally {
            diseases().clear(player().getUUID());
            level().setBlock(bed, was, 3);
            TellenexFixture.enter(":wait 20");
        }
    }

    @Test
    void radiationSicknessOutlastsTheExposureAndItsMedicineWorksOnlyAwayFromTheSource() {
        // The radiation source sits next to the player so they are exposed without moving.
        BlockPos source = player().blockPosition().offset(1, 0, 0);
        BlockState was = level().getBlockState(source);
        level().setBlock(source, CosmosBlocks.METEORITE_ESSENCE.defaultBlockState(), 3);
        try {
            // 160 ticks of exposure build up sickness before the medicine is given.
            TellenexFixture.enter(":wait 160", ":give tellenex:radiation_medicine");
            // Medicine used while still exposed is refused and stays in the hand, as the count
            // check below shows.
            assertPrinted(TellenexFixture.enter(":use"), "[action bar] It cannot work while you are still exposed to radiation.");
            assertEquals(1, player().getMainHandItem().getCount());

            // Removing the source ends exposure; 40 more ticks show the sickness remains at stage
            // 1 without it.
            level().setBlock(source, was, 3);
            TellenexFixture.enter(":wait 40");
            assertPrinted(TellenexFixture.enter("/tellenex disease status Player"), "radiation sickness stage: 1");
            assertPrinted(TellenexFixture.enter(":use"), "[action bar] The radiation sickness is gone.");
            // The cure used up the only dose.
            assertTrue(player().getMainHandItem().isEmpty());
            assertPrinted(TellenexFixture.enter("/tellenex disease status Player"), "radiation sickness stage: 0");
        } finally {
            level().setBlock(source, was, 3);
            player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Setting sickness to 0 and waiting lets the disease tick clear its effects before
            // they are removed and health restored.
            TellenexFixture.enter("/tellenex disease give Player radiation_sickness 0", ":wait 40");
            clearEffects();
            player().setHealth(player().getMaxHealth());
        }
    }

    @Test
    void anOutbreakSpreadsAmongMobsAndInfectedMobsDropSamplesOnlyWhenAPlayerKillsThem() {
        // Forty zombies are placed 40 blocks away so the outbreak can spread among them near, but
        // not at, the player.
        BlockPos herd = player().blockPosition().offset(0, 0, 40);
        List<Mob> mobs = new ArrayList<>();
        for (int index = 0; index < 40; index++) {
            Mob zombie = EntityTypes.ZOMBIE.create(level(), EntitySpawnReason.COMMAND);
            // An 8 by 5 grid at half-block spacing: index 13 sits 2.5 blocks along x and 0.5 along
            // z.
            zombie.snapTo(herd.getX() + index % 8 * 0.5, herd.getY(), herd.getZ() + index / 8 * 0.5, 0.0F, 0.0F);
            level().addFreshEntity(zombie);
            mobs.add(zombie);
        }
        UUID id = startEvent("/tellenex events start disease_outbreak 1.0 30");
        try {
            // After 400 ticks the status reports how many mobs were seeded and how many infections
            // they passed on.
            TellenexFixture.enter(":wait 400");
            Matcher outbreak = Pattern.compile("(\\d+) mobs seeded, (\\d+) passed on")
                    .matcher(String.join("\n", TellenexFixture.enter("/tellenex events status " + id)));
            assertTrue(outbreak.find());
            // Exactly 6 mobs are seeded at intensity 1.0; the passed-on count must be above zero.
            assertEquals(6, Integer.parseInt(outbreak.group(1)));
            assertTrue(Integer.parseInt(outbreak.group(2)) > 0);

            // Killed by magic, no infected mob leaves a sample; killed by the player, some do.
            List<Mob> sick = mobs.stream().filter(mob -> mob.hasEffect(DiseaseEffects.INFECTION)).toList();
            // 1000 damage kills outright; the first three sick mobs die by magic, which drops no
            // sample.
            sick.subList(0, 3).forEach(mob -> mob.hurtServer(level(), level().damageSources().magic(), 1000.0F));
            assertEquals(0, samples().size());
            // The remaining sick mobs die by player attack, which may drop a sample.
            sick.subList(3, sick.size()).forEach(mob -> mob.hurtServer(level(), level().damageSources().playerAttack(player()), 1000.0F));
            int dropped = samples().size();
            // At least one sample must drop, and at most one per mob killed by the player.
            assertTrue(dropped > 0 && dropped <= sick.size() - 3, () -> dropped + " samples");
        } finally {
            TellenexFixture.enter("/tellenex events stop " + id + " keep");
            // Mobs and dropped samples are discarded even if an assertion failed.
            mobs.forEach(Entity::discard);
            samples().forEach(Entity::discard);
            diseases().clear(player().getUUID());
        }
    }

    private static void clearEffects() {
        // Removes every effect the disease tests can cause, so no effect carries into another
        // test.
        List.of(DiseaseEffects.INFECTION, CosmosEffects.RADIATION, MobEffects.WEAKNESS, MobEffects.HUNGER, MobEffects.SLOWNESS,
                MobEffects.NAUSEA, MobEffects.BLINDNESS).forEach(player()::removeEffect);
    }

    private static List<ItemEntity> samples() {
        // Walks all loaded entities and keeps the item entities holding an active biological
        // sample.
        return StreamSupport.stream(level().getAllEntities().spliterator(), false)
                .filter(entity -> entity instanceof ItemEntity item && item.getItem().is(DiseaseItems.ACTIVE_BIOLOGICAL_SAMPLE))
                .map(ItemEntity.class::cast).toList();
    }

    private static long actionBar(List<String> printed) {
        // Counts the printed lines that were shown on the action bar.
        return printed.stream().filter(line -> line.startsWith("[action bar] ")).count();
    }

    private static PlayerDiseaseSavedData diseases() {
        // Returns the server's stored player disease data, creating it if there is none yet.
        return TellenexFixture.server().getDataStorage().computeIfAbsent(PlayerDiseaseSavedData.TYPE);
    }

    private static ServerPlayer player() {
        return TellenexFixture.player();
    }

    private static ServerLevel level() {
        return TellenexFixture.server().overworld();
    }


}
