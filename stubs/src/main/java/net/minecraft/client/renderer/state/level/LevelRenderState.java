// Stand-in for Minecraft's LevelRenderState: what one frame of the level shows (plain: clouds and sky).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public int cloudColor;
    public final SkyRenderState skyRenderState = new SkyRenderState();
}
