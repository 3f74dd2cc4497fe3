// Stand-in for Minecraft's FogRenderer: sets up plain fog that starts 16 blocks before the render distance (nothing is drawn).
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {
    public FogData setupFog(Camera camera, int renderDistance, DeltaTracker deltaTracker, float partialTick, ClientLevel level) {
        FogData fog = new FogData();
        fog.environmentalStart = Math.max(0.0F, renderDistance - 16.0F);
        fog.renderDistanceStart = fog.environmentalStart;
        fog.environmentalEnd = renderDistance;
        fog.renderDistanceEnd = renderDistance;
        fog.skyEnd = renderDistance;
        fog.cloudEnd = renderDistance;
        fog.color.x = 0.75F;
        fog.color.y = 0.85F;
        fog.color.z = 1.0F;
        return fog;
    }
}
