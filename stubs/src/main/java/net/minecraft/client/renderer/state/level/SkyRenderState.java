// Stand-in for Minecraft's SkyRenderState: sky colours, star brightness and the sun and moon for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.MoonPhase;

public class SkyRenderState {
    public int skyColor;
    public int sunriseAndSunsetColor;
    public float starBrightness;
    public float sunAngle;
    public float moonAngle;
    public MoonPhase moonPhase = MoonPhase.FULL_MOON;
}
