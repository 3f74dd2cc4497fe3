/*
 * Keeps a player in the sitting pose by skipping the vanilla pose update whenever that pose is
 * set. Without this, the next update would replace it with standing, crouching or another vanilla
 * pose.
 */
package dev.tellenex.mixin;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
abstract class PlayerSitPoseMixin {
    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void tellenex$keepSittingPose(CallbackInfo callbackInfo) {
        Player player = (Player) (Object) this;
        if (player.hasPose(Pose.SITTING)) {
            callbackInfo.cancel();
        }
    }
}
