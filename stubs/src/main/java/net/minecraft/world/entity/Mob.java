// Stand-in for Minecraft's Mob: a living entity the game spawns; no AI in the plain engine.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData groupData) {
        return groupData;
    }

    /** Nothing in the plain engine blocks a spawn beyond the level's own collision check. */
    public boolean checkSpawnObstruction(Level level) {
        return true;
    }
}
