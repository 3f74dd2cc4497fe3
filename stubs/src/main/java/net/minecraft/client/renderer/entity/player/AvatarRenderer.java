// Stand-in for Minecraft's AvatarRenderer: extracts an avatar's render state (plain: its passenger flag; nothing is drawn).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

public class AvatarRenderer extends LivingEntityRenderer<Avatar, AvatarRenderState, HumanoidModel<AvatarRenderState>> {
    /**
     * Ignores slim and the context and builds a plain humanoid model; Minecraft bakes its player
     * model, slim-armed if asked, from the context.
     */
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64).bakeRoot()), 0.5F);
    }

    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
        state.isPassenger = avatar.isPassenger();
    }

    public Vec3 getRenderOffset(AvatarRenderState state) {
        return Vec3.ZERO;
    }
}
