/*
 * Exposes a setter for EntityType's final client tracking range, with @Mutable removing the final
 * flag so the write succeeds.
 */
package dev.tellenex.mixin;

import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityType.class)
public interface EntityTypeAccessor {
    @Mutable
    @Accessor("clientTrackingRange")
    void tellenex$setClientTrackingRange(int clientTrackingRange);
}
