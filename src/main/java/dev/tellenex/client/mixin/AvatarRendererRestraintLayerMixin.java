/*
 * Attaches the mod's restraint layer to every avatar renderer once its constructor finishes. The
 * layer gets the renderer itself as parent and the model set from the renderer context.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.RestraintRenderLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
abstract class AvatarRendererRestraintLayerMixin extends LivingEntityRenderer {

    /**
     * Mixin does not merge this constructor into the target, so its null arguments never reach a
     * real renderer.
     */
    private AvatarRendererRestraintLayerMixin() {
        super(null, null, 0f);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void tellenex$addRestraintLayer(
            EntityRendererProvider.Context context,
            boolean slim,
            CallbackInfo callbackInfo
    ) {
        // Running at TAIL appends the layer after those the constructor already added. The cast
        // through Object is needed because the mixin class is not a RenderLayerParent at compile
        // time.
        addLayer(new RestraintRenderLayer(
                (RenderLayerParent) (Object) this,
                context.getModelSet()
        ));
    }
}
