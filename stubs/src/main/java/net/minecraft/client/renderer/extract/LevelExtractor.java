// Stand-in for Minecraft's LevelExtractor: fills the level render state from the client level's clock (plain day/night sky, sun, moon and its phase).
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.MoonPhase;

public class LevelExtractor {
    private static final long DAY_TICKS = 24_000L;

    private final Minecraft minecraft;
    private final LevelRenderState levelRenderState = new LevelRenderState();

    public LevelExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extract(DeltaTracker deltaTracker, Camera camera, float partialTick) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Sky colour, star brightness and cloud colour switch between fixed values and sunrise
        // colour stays 0; Minecraft blends them from time, weather and biome.
        long clock = level.getOverworldClockTime();
        long timeOfDay = Math.floorMod(clock, DAY_TICKS);
        boolean night = timeOfDay >= 13_000L && timeOfDay < 23_000L;
        SkyRenderState sky = levelRenderState.skyRenderState;
        sky.sunAngle = (float) (timeOfDay * 2.0 * Math.PI / DAY_TICKS);
        sky.moonAngle = (float) (sky.sunAngle + Math.PI);
        sky.moonPhase = MoonPhase.values()[(int) Math.floorMod(Math.floorDiv(clock, DAY_TICKS), MoonPhase.values().length)];
        sky.skyColor = night ? 0xFF040814 : 0xFF78A7FF;
        sky.sunriseAndSunsetColor = 0;
        sky.starBrightness = night ? 0.5F : 0.0F;
        levelRenderState.cloudColor = 0xFFFFFFFF;
    }
}
