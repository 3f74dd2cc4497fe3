// Stand-in for Minecraft's ProjectileUtil: finds the nearest entity a line segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * Among the entities in the search box that pass the filter, the one whose box (grown by the
     * margin) the segment from start to end enters first; null when none is crossed.
     */
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 start, Vec3 end, AABB searchBox,
            Predicate<Entity> filter, float margin) {
        EntityHitResult nearest = null;
        double nearestFraction = Double.MAX_VALUE;
        for (Entity entity : level.getEntities(shooter, searchBox, filter)) {
            double fraction = enterFraction(entity.getBoundingBox().inflate(margin), start, end);
            if (fraction >= 0.0 && fraction < nearestFraction) {
                nearestFraction = fraction;
                Vec3 hit = start.add(end.subtract(start).scale(fraction));
                nearest = new EntityHitResult(entity, hit);
            }
        }
        return nearest;
    }

    /** Where along the segment (0 to 1) it enters the box; 0 when it starts inside, -1 when it misses. */
    private static double enterFraction(AABB box, Vec3 start, Vec3 end) {
        double enter = 0.0;
        double exit = 1.0;
        double[] origin = {start.x, start.y, start.z};
        double[] delta = {end.x - start.x, end.y - start.y, end.z - start.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return -1.0;
                }
                continue;
            }
            double first = (min[axis] - origin[axis]) / delta[axis];
            double second = (max[axis] - origin[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
            if (enter > exit) {
                return -1.0;
            }
        }
        return enter;
    }
}
