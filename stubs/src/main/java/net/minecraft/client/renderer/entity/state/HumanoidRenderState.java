// Stand-in for Minecraft's HumanoidRenderState: the render state humanoid models and armour use.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {
}
