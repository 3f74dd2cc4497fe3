// Stand-in for Minecraft's WeatherEffectRenderer: extracts the rain or snow column at the camera (nothing is drawn).
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WeatherEffectRenderer {
    public void extractRenderState(ClientLevel level, float partialTick, Vec3 cameraPosition, WeatherRenderState renderState) {
        renderState.rainColumns.clear();
        renderState.snowColumns.clear();
        renderState.intensity = level.getRainLevel(partialTick);
        if (renderState.intensity <= 0.0F) {
            return;
        }
        BlockPos column = BlockPos.containing(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        switch (level.getPrecipitationAt(column)) {
            case RAIN -> renderState.rainColumns.add(new ColumnInstance(column.getX(), column.getZ(), level.getGameTime()));
            case SNOW -> renderState.snowColumns.add(createSnowColumnInstance(level.getGameTime(), column.getX(), column.getZ()));
            default -> {
            }
        }
    }

    private ColumnInstance createSnowColumnInstance(long time, int x, int z) {
        return new ColumnInstance(x, z, time);
    }

    /** One column of falling rain or snow, animated by its time. */
    public record ColumnInstance(int x, int z, long time) {
    }
}
