package dev.tellenex.mixin;

import dev.tellenex.world.SeasonProgressService;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.EnderEyeItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderEyeItem.class)
abstract class EnderEyeItemEndLockMixin {
    /**
     * Cancelling at HEAD keeps the eye in hand and the frame empty, so no eye can complete a
     * portal while the End is locked. Eyes used on other blocks are left to vanilla.
     */
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void tellenex$refuseEyeWhileEndLocked(UseOnContext context, CallbackInfoReturnable<InteractionResult> callbackInfo) {
        if (context.getLevel().getBlockState(context.getClickedPos()).is(Blocks.END_PORTAL_FRAME)
                && SeasonProgressService.shouldBlockEndPortal(context.getLevel())) {
            callbackInfo.setReturnValue(InteractionResult.FAIL);
        }
    }
}
