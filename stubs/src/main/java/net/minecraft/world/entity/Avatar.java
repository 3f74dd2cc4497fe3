// Stand-in for Minecraft's Avatar: a humanoid living entity whose box follows its pose.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    private static final EntityDimensions STANDING = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final EntityDimensions CROUCHING = EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
    private static final EntityDimensions LOW = EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
    private static final EntityDimensions SLEEPING = EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);

    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> CROUCHING;
            case SWIMMING, FALL_FLYING -> LOW;
            case SLEEPING, DYING -> SLEEPING;
            default -> STANDING;
        };
    }

    /**
     * Unlike Minecraft, this returns the pose's box without scaling it by the entity's scale.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }
}
