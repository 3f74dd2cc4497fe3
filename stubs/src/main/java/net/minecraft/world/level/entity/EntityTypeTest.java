// Stand-in for Minecraft's EntityTypeTest: a checked cast from a base entity class to a narrower one.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return base -> type.isInstance(base) ? type.cast(base) : null;
    }

    /** The value as the narrower type, or null when it is not one. */
    T tryCast(B base);
}
