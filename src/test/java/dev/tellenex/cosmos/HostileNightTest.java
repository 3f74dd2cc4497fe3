/*
 * Runs eclipse and endless night events and checks their effect on the overworld: the clock held
 * at a night time, enemies spawned while it holds, and boosts to enemy health, speed and
 * enemy-caused damage that leave when each event stops. Entity UUIDs are recorded before each
 * test, so only enemies that appear during it are compared and discarded. At the end the clock is
 * moved forward to the time of day it showed before the test.
 */
package dev.tellenex.cosmos;

import static dev.tellenex.testing.TellenexFixture.startEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.testing.TellenexFixture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;

import org.junit.jupiter.api.Test;

/** Eclipse and endless night: the clock, spawn waves and stronger enemies. */
class HostileNightTest {
    /**
     * Reads the held clock and the spawned-mob count from the event's status line.
     */
    private static final Pattern HELD = Pattern.compile("night held: true, clock at (\\d+), (\\d+) mobs spawned");

    @Test
    void endlessNightHoldsTheClockAtNightAndSendsStrongerEnemiesUntilItStops() {
        Set<UUID> before = entityIds();
        long clockBefore = level().getOverworldClockTime();
        UUID id = startEvent("/tellenex events start endless_night 1.0 15");
        try {
            TellenexFixture.enter(":wait 100");
            // After 100 ticks the status must show a held night clock and at least one mob
            // spawned.
            Matcher held = status(id);
            long lockedAt = Long.parseLong(held.group(1));
            assertTrue(EndlessNightModel.isNight(lockedAt));
            assertTrue(Long.parseLong(held.group(2)) > 0);

            // 60 ticks later the lock point is unchanged, and the real clock may run ahead of it
            // by fewer than 20 ticks.
            TellenexFixture.enter(":wait 60");
            assertEquals(lockedAt, Long.parseLong(status(id).group(1)));
            long clock = level().getOverworldClockTime();
            assertTrue(clock >= lockedAt && clock < lockedAt + 20, () -> "clock " + clock + " not held at " + lockedAt);
            List<LivingEntity> wave = newEnemies(before);
            assertFalse(wave.isEmpty());
            // The boosted health values are kept so each can be compared after the stop.
            List<Float> boosted = wave.stream().map(LivingEntity::getMaxHealth).toList();

            // After a keep stop every new enemy's max health is half its boosted value, so
            // intensity 1.0 doubled it.
            TellenexFixture.enter("/tellenex events stop " + id + " keep");
            for (int index = 0; index < wave.size(); index++) {
                assertEquals(boosted.get(index) / 2.0F, wave.get(index).getMaxHealth(), 1e-4);
            }
        } finally {
            // Stopping again here covers an assertion that failed before the stop above.
            TellenexFixture.enter("/tellenex events stop " + id + " keep");
            newEnemies(before).forEach(Entity::discard);
            restoreTimeOfDay(clockBefore);
        }
    }

    @Test
    void theStrongestNightWinsEnemyHitsScaleWithItAndEachStopRemovesOnlyItsOwnThreat() {
        Set<UUID> before = entityIds();
        long clockBefore = level().getOverworldClockTime();
        ServerPlayer player = TellenexFixture.player();
        // A zombie two blocks east, spawned before the events start, shows the boosts being
        // applied to a mob that already exists.
        Mob zombie = EntityTypes.ZOMBIE.create(level(), EntitySpawnReason.COMMAND);
        zombie.snapTo(player.getX() + 2.0, player.getY(), player.getZ(), 0.0F, 0.0F);
        level().addFreshEntity(zombie);
        float baseHealth = zombie.getMaxHealth();
        double baseSpeed = zombie.getAttributeValue(Attributes.MOVEMENT_SPEED);
        UUID eclipse = startEvent("/tellenex events start eclipse 1.0 15");
        UUID night = startEvent("/tellenex events start endless_night 0.5 15");
        TellenexFixture.enter(":wait 100");
        try {
            assertTrue(EndlessNightModel.isNight(level().getOverworldClockTime()));
            // With both events running, health is tripled, speed is 1.5 times the base, and a hit
            // of 1 costs 3.
            assertEquals(3.0F * baseHealth, zombie.getMaxHealth(), 1e-4);
            assertEquals(1.5 * baseSpeed, zombie.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
            assertEquals(3.0F, damageTaken(player, zombie), 1e-4);

            // After the eclipse is rolled back, the night's 0.5 boost is left: 1.5 times the
            // health and 1.5 damage.
            TellenexFixture.enter("/tellenex events stop " + eclipse + " rollback");
            assertEquals(1.5F * baseHealth, zombie.getMaxHealth(), 1e-4);
            assertEquals(1.5F, damageTaken(player, zombie), 1e-4);

            // With both events stopped, health and hit damage are back to the base values.
            TellenexFixture.enter("/tellenex events stop " + night + " keep");
            assertEquals(baseHealth, zombie.getMaxHealth(), 1e-4);
            assertEquals(1.0F, damageTaken(player, zombie), 1e-4);
        } finally {
            TellenexFixture.enter("/tellenex events stop " + eclipse + " keep", "/tellenex events stop " + night + " keep");
            // Heals the player after the damage checks.
            player.setHealth(player.getMaxHealth());
            newEnemies(before).forEach(Entity::discard);
            restoreTimeOfDay(clockBefore);
        }
    }

    /** Moves the clock on to the time of day it showed at {@code before}; the clock never runs back. */
    private static void restoreTimeOfDay(long before) {
        MinecraftServer server = TellenexFixture.server();
        long now = server.overworld().getOverworldClockTime();
        server.clockManager().setTotalTicks(server.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD),
                now + Math.floorMod(before - now, 24_000L));
    }

    /** Health the player loses to one enemy-caused hit of 1. */
    private static float damageTaken(ServerPlayer player, Entity enemy) {
        // Full health first, so the loss equals the damage dealt; a thorns source from the enemy
        // makes the hit count as enemy-caused.
        player.setHealth(player.getMaxHealth());
        player.hurtServer(level(), level().damageSources().thorns(enemy), 1.0F);
        return player.getMaxHealth() - player.getHealth();
    }

    private static Matcher status(UUID id) {
        List<String> printed = TellenexFixture.enter("/tellenex events status " + id);
        // Fails with all the printed lines when no status line shows a held night.
        return printed.stream().map(HELD::matcher).filter(Matcher::find).findFirst()
                .orElseThrow(() -> new AssertionError("night not held: " + printed));
    }

    private static Set<UUID> entityIds() {
        Set<UUID> ids = new HashSet<>();
        level().getAllEntities().forEach(entity -> ids.add(entity.getUUID()));
        return ids;
    }

    private static List<LivingEntity> newEnemies(Set<UUID> before) {
        List<LivingEntity> enemies = new ArrayList<>();
        // Keeps only entities that implement Enemy and were not present before, cast to
        // LivingEntity so their health can be read.
        StreamSupport.stream(level().getAllEntities().spliterator(), false)
                .filter(entity -> entity instanceof Enemy && !before.contains(entity.getUUID()))
                .forEach(entity -> enemies.add((LivingEntity) entity));
        return enemies;
    }

    private static ServerLevel level() {
        return TellenexFixture.server().overworld();
    }

}
