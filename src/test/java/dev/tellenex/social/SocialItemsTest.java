/*
 * Exercises the social items end to end by issuing fixture console commands and reading the
 * printed lines (action bar, craft) or the player's state. It covers collecting milk from a
 * restrained player, crafting and eating cream, moonshine drunkenness as seen by the client, and
 * the two weapons' charge and durability costs. Some tests follow the scene with direct checks of
 * the cream recipe and the drunkenness model.
 */
package dev.tellenex.social;

import static dev.tellenex.testing.TellenexFixture.enter;
import static dev.tellenex.testing.TellenexFixture.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.client.MoonshineClientEffects;
import dev.tellenex.client.TellenexClient;
import dev.tellenex.network.DrunkennessStatePayload;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.saveddata.WeatherData;

import org.junit.jupiter.api.Test;

class SocialItemsTest {
    /**
     * Exactly one of these effects is expected to remain after drinking the milk.
     */
    private static final List<?> MILK_EFFECTS = List.of(MobEffects.SPEED, MobEffects.HASTE, MobEffects.JUMP_BOOST,
            MobEffects.RESISTANCE, MobEffects.NIGHT_VISION, MobEffects.REGENERATION);

    /**
     * Selects the first hotbar slot (0 to 8) holding the item. If the item is not in the hotbar,
     * orElseThrow throws and fails the test.
     */
    private static void select(Scene scene, Item item) {
        int slot = IntStream.range(0, 9).filter(index -> scene.player.getInventory().getItem(index).is(item)).findFirst().orElseThrow();
        enter(":slot " + slot);
    }

    @Test
    void milkComesOnlyFromARestrainedPlayerOnceInTwentyMinutesAndIsDrunk() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.join("MilkBob");
            scene.face(bob);
            // Two buckets are given so that one remains in hand after a single collection.
            enter(":give minecraft:bucket 2");
            assertTrue(enter(":interact MilkBob 1").contains("[action bar] You can only collect from a restrained player next to you."));

            // Giving MilkBob a collar is what makes him count as restrained.
            Scene.restraints().setCollar(bob.getUUID(), new ItemStack(AdminItems.COLLAR));
            assertTrue(enter(":interact MilkBob 1").contains("[action bar] Collected from MilkBob."));
            // The second try is refused with a 1200 s (twenty minute) wait.
            assertTrue(enter(":interact MilkBob 1").contains("[action bar] Try again in 1200 s."));
            assertEquals(1, scene.player.getMainHandItem().getCount());

            // The filled milk appears in another hotbar slot and carries the source player's name.
            select(scene, AdminItems.FEMBOY_MILK);
            assertEquals("MilkBob's Femboy Milk", scene.player.getMainHandItem().getHoverName().getString());
            // Health starts at 10 and ends at 14, so drinking heals 4. It also clears Weakness,
            // leaves one milk effect and hands back the bucket.
            scene.player.setHealth(10.0F);
            scene.player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600));
            enter(":use");
            assertEquals(14.0F, scene.player.getHealth());
            assertFalse(scene.player.hasEffect(MobEffects.WEAKNESS));
            assertEquals(1, scene.player.getActiveEffects().stream().filter(effect -> MILK_EFFECTS.contains(effect.getEffect())).count());
            assertTrue(scene.player.getMainHandItem().is(Items.BUCKET));
        }
    }

    @Test
    void creamIsCraftedFromMilkSugarAndABowlAndEaten() {
        try (Scene scene = new Scene()) {
            enter(":give minecraft:sugar", ":give minecraft:bowl", ":give tellenex:femboy_milk");
            // Marks the held milk as coming from "Ann", so the crafted cream is expected to carry
            // that name.
            PlayerSourceData.apply(scene.player.getMainHandItem(), UUID.randomUUID(), "Ann", "item.tellenex.femboy_milk.named");
            assertEquals(List.of("[craft] 1 Ann's Femboy Cream"),
                    enter(":craft tellenex:femboy_milk minecraft:sugar minecraft:bowl"));
            // The milk's bucket stays in the inventory after crafting.
            assertTrue(scene.player.getInventory().contains(stack -> stack.is(Items.BUCKET)));

            select(scene, AdminItems.FEMBOY_CREAM);
            enter(":use");
            assertTrue(scene.player.getMainHandItem().is(Items.BOWL));
            assertFalse(scene.player.getActiveEffects().isEmpty());
        }
        FemboyCreamRecipe recipe = new FemboyCreamRecipe();
        ItemStack milk = new ItemStack(AdminItems.FEMBOY_MILK);
        ItemStack sugar = new ItemStack(Items.SUGAR);
        ItemStack bowl = new ItemStack(Items.BOWL);
        // The ingredients may sit anywhere in the grid with empty slots between them. An extra
        // sugar or a second milk makes the input fail to match.
        assertTrue(recipe.matches(CraftingInput.of(2, 2, List.of(bowl, ItemStack.EMPTY, sugar, milk)), null));
        assertFalse(recipe.matches(CraftingInput.of(2, 2, List.of(bowl, sugar, milk, sugar)), null));
        assertFalse(recipe.matches(CraftingInput.of(2, 2, List.of(milk, sugar, milk, ItemStack.EMPTY)), null));
        // Milk with no source data assembles into cream with the plain name.
        assertEquals("Femboy Cream", recipe.assemble(CraftingInput.of(1, 1, List.of(milk))).getHoverName().getString());
    }

    @Test
    void moonshineMakesDrunkAndWearsOffAfterFiveMinutesALevel() {
        try (Scene scene = new Scene()) {
            // One moonshine gives drunkenness level 1 and Nausea at amplifier 0, and leaves an
            // empty glass bottle.
            assertTrue(enter(":give tellenex:moonshine", ":use", ":wait 1").contains("[action bar] Drunkenness: 1"));
            assertEquals(0, scene.player.getEffect(MobEffects.NAUSEA).getAmplifier());
            assertTrue(scene.player.getMainHandItem().is(Items.GLASS_BOTTLE));
            DrunkennessStatePayload state = TellenexClient.drunkennessState().current().orElseThrow();
            assertEquals(1, state.level());
            // 6000 ticks is five minutes at 20 ticks per second, with 2 ticks of slack.
            assertEquals(6000, state.remainingTicks(), 2);

            // After 5989 ticks the level is still 1 and the client intensity is a third. Ten more
            // ticks pass the 6000 mark and the level drops to 0.
            host().tick(5989);
            assertEquals(1, TellenexClient.drunkennessState().current().orElseThrow().level());
            assertEquals(1.0F / 3.0F, MoonshineClientEffects.intensity(), 1e-6F);
            host().tick(10);
            assertEquals(0, TellenexClient.drunkennessState().current().orElseThrow().level());
            // The client intensity lags the level and is only expected to reach zero after 34
            // further ticks.
            host().tick(34);
            assertEquals(0.0F, MoonshineClientEffects.intensity());
        }
        // Pure model values: afterDrink gives 3 for 3 and 1 for -4. The forced-sit chance per
        // second is 0 at level 1 and 0.085 at level 7.
        assertEquals(3, DrunkennessModel.afterDrink(3));
        assertEquals(1, DrunkennessModel.afterDrink(-4));
        assertEquals(0.0, DrunkennessModel.forcedSitChancePerSecond(1));
        assertEquals(0.085, DrunkennessModel.forcedSitChancePerSecond(7));
    }

    @Test
    void gloriousEndSpendsOneChargeOnAShotAndThreeOnABlast() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.join("WindBob");
            scene.face(bob);
            // With no wind charges in the offhand the use is refused.
            assertTrue(enter(":give tellenex:glorious_end", ":use").contains("[action bar] Needs 1 charges."));

            // Slot 40 is the offhand, as getOffhandItem confirms below; it gets four wind charges.
            scene.player.getInventory().setItem(40, new ItemStack(Items.WIND_CHARGE, 4));
            // Two uses leave WindBob at 16 health and spend a single charge (4 to 3).
            enter(":use", ":use");
            assertEquals(16.0F, bob.getHealth());
            assertEquals(3, scene.player.getOffhandItem().getCount());

            // After 24 ticks, a use while sneaking is the blast. It spends the last three charges,
            // takes WindBob to 14, and brings the staff's damage value to 4.
            enter(":wait 24", ":sneak on", ":use");
            assertEquals(14.0F, bob.getHealth());
            assertTrue(scene.player.getOffhandItem().isEmpty());
            assertEquals(4, scene.player.getMainHandItem().getDamageValue());
        }
    }

    @Test
    void teslaStaffStrikesTheAimedTargetAndArcsToTheNext() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.join("ArcBob");
            ServerPlayer carl = scene.join("ArcCarl");
            scene.face(bob);
            // Thunder boosts the damage; the world's weather turns on its own as the suite runs.
            WeatherData weather = scene.player.level().getWeatherData();
            // The weather is saved and restored in finally, so the uses run without thunder and
            // the world is left as it was.
            boolean thundering = weather.isThundering();
            weather.setThundering(false);
            try {
                enter(":give tellenex:tesla_staff", ":use", ":use");
            } finally {
                weather.setThundering(thundering);
            }
            // The healths are sorted, so the check does not depend on which player was struck and
            // which took the arc. One is at 14 and the other at 16.
            assertEquals(List.of(14.0F, 16.0F), Stream.of(bob.getHealth(), carl.getHealth()).sorted().toList());
            // Two uses cost one point of durability.
            assertEquals(1, scene.player.getMainHandItem().getDamageValue());
        }
    }
}
