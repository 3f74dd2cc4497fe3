// Stand-in for Minecraft's Pose: the body poses an entity can hold.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    CROUCHING,
    SITTING,
    DYING
}
