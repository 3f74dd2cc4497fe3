// Stand-in for Minecraft's LivingEntityRenderState: adds a living entity's scale.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float scale = 1.0F;
}
