/*
 * Carries mod state into each avatar's render state and moves seated avatars down. After vanilla
 * extraction, the first hook records the SITTING pose and copies collar and handcuff data from the
 * client restraint map, which is keyed by entity id. For a leashed avatar it also builds one leash
 * segment from the avatar to a resolved entity's rope hold position, or else to stored
 * coordinates. The second hook reads the stored sitting flag when the renderer asks for its draw
 * offset, so it relies on the first having run on the same state.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.TellenexClient;
import dev.tellenex.client.RestraintAvatarRenderState;
import dev.tellenex.client.SittingAvatarRenderState;
import dev.tellenex.network.RestraintStatePayload;

import java.util.ArrayList;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AvatarRenderer.class)
abstract class AvatarRendererSitMixin {

    /**
     * Vertical shift in blocks, multiplied by the render scale: at scale 1 the model drops 0.55
     * blocks, at scale 0.5 only 0.275.
     */
    private static final double SEATED_RENDER_OFFSET_BLOCKS = -0.55;

    @Inject(
            method = "extractRenderState("
                            + "Lnet/minecraft/world/entity/Avatar;"
                            + "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;"
                            + "F"
                            + ")V",
            at = @At("TAIL")
    )
    private void tellenex$applySittingAnimation(
            Avatar avatar,
            AvatarRenderState renderState,
            float partialTick,
            CallbackInfo callbackInfo
    ) {
        // The sitting flag is written on every extraction, true or false, so the offset hook sees
        // this frame's pose. isPassenger is only ever forced on, which leaves vanilla's value in
        // place for avatars that are not sitting.
        boolean sitting = avatar.hasPose(Pose.SITTING);
        ((SittingAvatarRenderState) renderState).tellenex$setSitting(sitting);

        if (sitting) {
            // Sitting avatars are rendered in the passenger pose.
            renderState.isPassenger = true;
        }

        RestraintStatePayload.Entry restraint = TellenexClient.restraintState()
                .get(avatar.getId());
        RestraintAvatarRenderState restraintState =
                (RestraintAvatarRenderState) renderState;
        // A missing entry counts as no restraints: collar and cuffs are cleared and the colour
        // falls back to 0x18181B, so all three values are written on every extraction.
        restraintState.tellenex$setCollar(restraint != null && restraint.hasCollar());
        restraintState.tellenex$setCollarColor(restraint == null ? 0x18181B
                : restraint.collarColor());
        restraintState.tellenex$setHandcuffs(restraint != null && restraint.hasHandcuffs());

        // Without an entry or a leash, the leash states vanilla extracted are left as they are.
        if (restraint == null || !restraint.leashed()) {
            return;
        }

        EntityRenderState.LeashState leash =
                new EntityRenderState.LeashState();
        // Attaches the rope at 72% of the bounding-box height, 1.296 blocks up on a 1.8-block-tall
        // avatar. The start uses the interpolated position so the rope follows the avatar between
        // ticks.
        leash.offset = new Vec3(
                0.0,
                avatar.getBbHeight() * 0.72,
                0.0
        );
        leash.start = avatar.getPosition(partialTick).add(leash.offset);

        // When the id does not resolve to an entity in the client level, the stored endpoint
        // coordinates are used instead.
        Entity endpointEntity = restraint.endpointIsEntity()
                ? avatar.level().getEntity(restraint.endpointEntityId())
                : null;
        leash.end = endpointEntity == null
                ? new Vec3(
                restraint.endpointX(),
                restraint.endpointY(),
                restraint.endpointZ()
        )
                : endpointEntity.getRopeHoldPosition(partialTick);

        // Block and sky light are sampled separately at each rope end, so each end is lit by its
        // own surroundings.
        leash.startBlockLight = avatar.level().getBrightness(
                LightLayer.BLOCK,
                BlockPos.containing(leash.start)
        );
        leash.endBlockLight = avatar.level().getBrightness(
                LightLayer.BLOCK,
                BlockPos.containing(leash.end)
        );
        leash.startSkyLight = avatar.level().getBrightness(
                LightLayer.SKY,
                BlockPos.containing(leash.start)
        );
        leash.endSkyLight = avatar.level().getBrightness(
                LightLayer.SKY,
                BlockPos.containing(leash.end)
        );
        leash.slack = restraint.slack();

        // Replaces any leash list vanilla extracted with a list holding only this rope.
        renderState.leashStates = new ArrayList<>(1);
        renderState.leashStates.add(leash);
    }

    @Inject(
            method = "getRenderOffset(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)"
                    + "Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void tellenex$lowerSittingAvatar(AvatarRenderState renderState, CallbackInfoReturnable<Vec3> callbackInfo) {
        // Adds to the offset vanilla already returned rather than replacing it, so any vanilla
        // shift is kept.
        if (((SittingAvatarRenderState) renderState).tellenex$isSitting()) {
            callbackInfo.setReturnValue(callbackInfo.getReturnValue().add(0.0, SEATED_RENDER_OFFSET_BLOCKS * renderState.scale, 0.0));
        }
    }
}
