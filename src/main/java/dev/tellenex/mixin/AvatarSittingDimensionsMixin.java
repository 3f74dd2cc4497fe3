/*
 * Replaces the dimensions an avatar entity reports for the sitting pose with a fixed box, while
 * every other pose still goes through the vanilla lookup.
 */
package dev.tellenex.mixin;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Avatar.class)
abstract class AvatarSittingDimensionsMixin {
    /**
     * Width 0.6 and height 1.0 blocks, with eyes at 0.8; being scalable, the entity's scale still
     * multiplies it.
     */
    @Unique
    private static final EntityDimensions TELLENEX_SITTING_DIMENSIONS = EntityDimensions.scalable(0.6f, 1.0f).withEyeHeight(0.8f);

    @Inject(method = "getDefaultDimensions", at = @At("HEAD"), cancellable = true)
    private void tellenex$sittingDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> callbackInfo) {
        // Other poses fall through, so the original method runs unchanged.
        if (pose == Pose.SITTING) {
            callbackInfo.setReturnValue(TELLENEX_SITTING_DIMENSIONS);
        }
    }
}
