// Stand-in for Minecraft's LeashFenceKnotEntity: the knot a lead leaves on a fence, one per fence.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

public class LeashFenceKnotEntity extends Entity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }

    /** The knot already on the fence at the position, or a new one added there. */
    public static LeashFenceKnotEntity getOrCreateKnot(Level level, BlockPos pos) {
        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class,
                new net.minecraft.world.phys.AABB(pos), knot -> true)) {
            if (knot.blockPosition().equals(pos)) {
                return knot;
            }
        }
        LeashFenceKnotEntity knot = new LeashFenceKnotEntity(EntityTypes.LEASH_KNOT, level);
        knot.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(knot);
        return knot;
    }
}
