/*
 * Stops a nether portal from filling with portal blocks when the season progress service says
 * portals are still locked for that level. Cancelling at HEAD creates no portal blocks and leaves
 * the frame untouched.
 */
package dev.tellenex.mixin;

import dev.tellenex.world.SeasonProgressService;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.portal.PortalShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PortalShape.class)
public abstract class PortalShapeMixin {
    @Inject(method = "createPortalBlocks", at = @At("HEAD"), cancellable = true)
    private void tellenex$blockLockedNetherPortal(LevelAccessor level, CallbackInfo callbackInfo) {
        if (SeasonProgressService.shouldBlockPortalCreation(level)) {
            callbackInfo.cancel();
        }
    }
}
