/*
 * Strengthens overworld hostile mobs while any event registers a threat, and spawns extra waves
 * around players on request. Threats are stored per event id; currentThreat folds them into one
 * value by taking the largest intensity, strength and speed separately. That value sets health and
 * speed modifiers on enemies when they load or when refreshLoadedEnemies runs, and it scales their
 * damage through the static scaleEnemyDamage via activeInstance. update changes only the stored
 * threats, so callers refresh enemies afterwards. On stop, modifiers are stripped and all state is
 * reset.
 */
package dev.tellenex.cosmos;

import dev.tellenex.Tellenex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;

public final class HostileNightService {
    /**
     * Set when a server starts and cleared on its stop, so the static damage hook sees null and
     * leaves damage unchanged while no server runs.
     */
    private static HostileNightService activeInstance;

    private static final Identifier HEALTH_MODIFIER_ID = Tellenex.id("hostile_night_health");
    private static final Identifier SPEED_MODIFIER_ID = Tellenex.id("hostile_night_speed");
    private static final int MAXIMUM_SPAWNS_PER_WAVE = 12;
    private static final int MINIMUM_SPAWN_DISTANCE = 28;
    private static final int MAXIMUM_SPAWN_DISTANCE = 48;

    private static final List<EntityType<? extends Mob>> COMMON_ENEMIES = List.of(
        EntityTypes.ZOMBIE,
        EntityTypes.SKELETON,
        EntityTypes.SPIDER,
        EntityTypes.CREEPER
    );
    private static final List<EntityType<? extends Mob>> SEVERE_ENEMIES = List.of(
        EntityTypes.ZOMBIE,
        EntityTypes.SKELETON,
        EntityTypes.SPIDER,
        EntityTypes.CREEPER,
        EntityTypes.WITCH
    );

    private final Map<UUID, Threat> threats = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    private MinecraftServer server;
    /**
     * Long.MIN_VALUE means no wave has run yet, so the next trySpawnWave may start at once; it is
     * reset on stop and whenever the last threat is removed.
     */
    private long lastSpawnWaveTick = Long.MIN_VALUE;

    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED.register(startedServer -> {
            server = startedServer;
            activeInstance = this;
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(stoppedServer -> {
            if (server == stoppedServer) {
                // Modifiers are stripped before server is cleared, because
                // removeModifiersFromLoadedEnemies returns at once when server is null.
                removeModifiersFromLoadedEnemies();
                server = null;
                if (activeInstance == this) {
                    activeInstance = null;
                }
                threats.clear();
                lastSpawnWaveTick = Long.MIN_VALUE;
            }
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (!level.dimension().equals(Level.OVERWORLD)) {
                return;
            }
            if (!(entity instanceof LivingEntity living) || !(entity instanceof Enemy)) {
                return;
            }
            // Newly loaded overworld enemies get the combined threat straight away instead of
            // waiting for the next refresh.
            applyModifiers(living, currentThreat());
        });
    }

    public static float scaleEnemyDamage(ServerLevel level, DamageSource source, float amount) {
        HostileNightService instance = activeInstance;
        Entity attacker = source.getEntity();
        // The instanceof test also rejects a source with no attacking entity. Example: 6 damage
        // with a combined strength of 1.5 becomes 9.
        if (instance == null
            || amount <= 0.0F
            || !(attacker instanceof Enemy)
            || !attacker.level().dimension().equals(Level.OVERWORLD)
            || !level.dimension().equals(Level.OVERWORLD)) {
            return amount;
        }
        return (float) (amount * instance.currentThreat().strengthMultiplier());
    }

    public void update(
        UUID eventId,
        double intensity,
        double maximumStrengthBonus,
        double maximumSpeedBonus
    ) {
        if (!Double.isFinite(intensity) || intensity < 0.0 || intensity > 1.0
            || !Double.isFinite(maximumStrengthBonus) || maximumStrengthBonus < 0.0
            || !Double.isFinite(maximumSpeedBonus) || maximumSpeedBonus < 0.0) {
            throw new IllegalArgumentException("Hostile night threat values are invalid");
        }
        // Zero intensity deletes the entry so it stops counting in the maximum. Example: intensity
        // 0.4 with bonuses 1.0 and 0.25 stores strength 1.4 and speed 1.1.
        if (intensity <= 0.0) {
            threats.remove(eventId);
        } else {
            threats.put(
                eventId,
                new Threat(
                    intensity,
                    1.0 + maximumStrengthBonus * intensity,
                    1.0 + maximumSpeedBonus * intensity
                )
            );
        }
    }

    public void remove(UUID eventId) {
        threats.remove(eventId);
        refreshLoadedEnemies();
        // The wave timer restarts only when no other event still holds a threat.
        if (threats.isEmpty()) {
            lastSpawnWaveTick = Long.MIN_VALUE;
        }
    }

    public void refreshLoadedEnemies() {
        if (server == null) {
            return;
        }
        Threat threat = currentThreat();
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof LivingEntity living && entity instanceof Enemy) {
                applyModifiers(living, threat);
            }
        }
    }

    public int trySpawnWave(double intensity, long gameTick) {
        if (server == null || intensity <= 0.0) {
            return 0;
        }
        // The timestamp is recorded before the difficulty, game rule and player checks, so a wave
        // blocked by them still uses up its interval.
        int interval = EclipseModel.additionalSpawnIntervalTicks(intensity);
        if (lastSpawnWaveTick != Long.MIN_VALUE && gameTick - lastSpawnWaveTick < interval) {
            return 0;
        }
        lastSpawnWaveTick = gameTick;

        ServerLevel level = server.overworld();
        if (level.getDifficulty() == Difficulty.PEACEFUL
            || !level.getGameRules().get(GameRules.SPAWN_MOBS)
            || !level.getGameRules().get(GameRules.SPAWN_MONSTERS)) {
            return 0;
        }

        // Only living players in neither creative nor spectator mode anchor waves and count toward
        // the cap.
        List<ServerPlayer> players = level.players().stream()
            .filter(candidate -> !candidate.isCreative() && !candidate.isSpectator()
                && candidate.isAlive())
            .toList();
        if (players.isEmpty()) {
            return 0;
        }

        // Only fill the remaining room under the hostile population cap, at most one wave's worth.
        int hostileCount = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Enemy && entity.isAlive()) {
                hostileCount++;
            }
        }
        // Example: a cap of 20 with 15 living enemies allows 5 attempts, 30 enemies allows none,
        // and large gaps are capped at 12. Failed attempts are not retried, so fewer mobs than
        // attempts may spawn.
        int remainingCapacity = EclipseModel.hostilePopulationCap(players.size(), intensity)
            - hostileCount;
        int attempts = Math.min(MAXIMUM_SPAWNS_PER_WAVE, Math.max(0, remainingCapacity));
        int spawned = 0;
        for (int attempt = 0; attempt < attempts; attempt++) {
            ServerPlayer player = players.get(random.nextInt(players.size()));
            if (trySpawnNear(level, player, intensity)) {
                spawned++;
            }
        }
        return spawned;
    }

    private boolean trySpawnNear(ServerLevel level, ServerPlayer player, double intensity) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        // nextInt excludes its upper bound, so the distance is 28 to 48 blocks inclusive.
        int distance = random.nextInt(MINIMUM_SPAWN_DISTANCE, MAXIMUM_SPAWN_DISTANCE + 1);
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
        BlockPos probe = new BlockPos(x, player.blockPosition().getY(), z);
        // The chunk check uses the player's height and skips any column whose chunk is not loaded
        // before the heightmap is read.
        if (!level.hasChunkAt(probe)) {
            return false;
        }

        // The spawn block sits at the heightmap height for this column, with leaves ignored.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos position = new BlockPos(x, y, z);
        // Every player, including creative and spectator ones, must be at least 28 blocks away;
        // squared distances are compared against 784.
        boolean tooCloseToAnyPlayer = level.players().stream()
            .anyMatch(other -> other.distanceToSqr(x + 0.5, y, z + 0.5)
                < MINIMUM_SPAWN_DISTANCE * MINIMUM_SPAWN_DISTANCE);
        if (tooCloseToAnyPlayer
            || !level.getBlockState(position).isAir()
            || !level.getBlockState(position.above()).isAir()
            || !level.getFluidState(position).isEmpty()
            || !level.getBlockState(position.below()).isFaceSturdy(
                level,
                position.below(),
                Direction.UP
            )) {
            return false;
        }

        // At intensity 0.7 and above, witches join the pool.
        List<EntityType<? extends Mob>> types =
            intensity >= 0.7 ? SEVERE_ENEMIES : COMMON_ENEMIES;
        Mob mob = types.get(random.nextInt(types.size())).create(
            level,
            EntitySpawnReason.EVENT
        );
        if (mob == null) {
            return false;
        }
        // The mob is centred on the block with a random facing before collision is checked, and a
        // blocked mob is discarded so it never enters the world.
        mob.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360.0F, 0.0F);
        if (!level.noCollision(mob) || !mob.checkSpawnObstruction(level)) {
            mob.discard();
            return false;
        }
        // The returned value tells whether the level accepted the entity.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(position), EntitySpawnReason.EVENT, null);
        return level.addFreshEntity(mob);
    }

    private Threat currentThreat() {
        // Each field is maximised on its own, so overlapping events never stack; with no threats
        // the result is the neutral 0, 1, 1.
        double intensity = threats.values().stream()
            .mapToDouble(Threat::intensity)
            .max()
            .orElse(0.0);
        double strength = threats.values().stream()
            .mapToDouble(Threat::strengthMultiplier)
            .max()
            .orElse(1.0);
        double speed = threats.values().stream()
            .mapToDouble(Threat::speedMultiplier)
            .max()
            .orElse(1.0);
        return new Threat(intensity, strength, speed);
    }

    private static void applyModifiers(LivingEntity enemy, Threat threat) {
        // A multiplier of 1.5 becomes a 0.5 total multiplier on max health, so health grows by
        // half; a neutral threat passes 0 and removes the modifier.
        updateModifier(
            enemy,
            Attributes.MAX_HEALTH,
            HEALTH_MODIFIER_ID,
            threat.strengthMultiplier() - 1.0,
            true
        );
        updateModifier(
            enemy,
            Attributes.MOVEMENT_SPEED,
            SPEED_MODIFIER_ID,
            threat.speedMultiplier() - 1.0,
            false
        );
        // The hidden fire resistance lasts 40 ticks, and the 20-tick refresh from the endless
        // night service renews it before it runs out while intensity stays positive.
        if (threat.intensity() > 0.0) {
            enemy.addEffect(new MobEffectInstance(
                MobEffects.FIRE_RESISTANCE,
                40,
                0,
                false,
                false,
                false
            ));
        }
    }

    private static void updateModifier(
        LivingEntity entity,
        Holder<Attribute> attribute,
        Identifier modifierId,
        double amount,
        boolean preserveHealthPercentage
    ) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Max health is read before the modifier changes, so the old health fraction can be
        // restored afterwards.
        float previousMaximumHealth = preserveHealthPercentage ? entity.getMaxHealth() : 0.0F;
        if (amount <= 0.0) {
            instance.removeModifier(modifierId);
        } else {
            instance.addOrUpdateTransientModifier(new AttributeModifier(
                modifierId,
                amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
        if (preserveHealthPercentage && previousMaximumHealth > 0.0F && entity.isAlive()) {
            // Example: 10 of 20 health, with max health raised to 30, becomes 15; the min keeps
            // health within the new maximum.
            float healthRatio = entity.getHealth() / previousMaximumHealth;
            entity.setHealth(Math.min(entity.getMaxHealth(), entity.getMaxHealth() * healthRatio));
        }
    }

    private void removeModifiersFromLoadedEnemies() {
        if (server == null) {
            return;
        }
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof LivingEntity living && entity instanceof Enemy) {
                // A neutral threat removes both modifiers and skips the fire resistance.
                applyModifiers(living, new Threat(0.0, 1.0, 1.0));
            }
        }
    }

    /**
     * Intensity runs from 0 to 1, and each multiplier is 1 plus its bonus times intensity, so 1 is
     * neutral.
     */
    private record Threat(
        double intensity,
        double strengthMultiplier,
        double speedMultiplier
    ) {
    }
}
