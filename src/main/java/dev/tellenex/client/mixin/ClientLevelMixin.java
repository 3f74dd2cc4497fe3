/*
 * Overrides the client's precipitation lookup while the snow override is active. Either every
 * position reports snow, or positions whose biome naturally snows keep snow and all others report
 * no precipitation, so rain disappears there.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.ClientSnowWeatherOverride;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
abstract class ClientLevelMixin {

    @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true)
    private void tellenex$forceSnow(
            BlockPos position,
            CallbackInfoReturnable<Biome.Precipitation> callback
    ) {
        if (!ClientSnowWeatherOverride.isActive()) {
            return;
        }
        if (ClientSnowWeatherOverride.forcesAllBiomes()) {
            callback.setReturnValue(Biome.Precipitation.SNOW);
            return;
        }

        ClientLevel level = (ClientLevel) (Object) this;
        // Asks the biome directly rather than calling getPrecipitationAt again, which would
        // re-enter this hook. With the override on, a position whose biome would rain ends up with
        // NONE.
        Biome.Precipitation natural = level.getBiome(position)
                .value()
                .getPrecipitationAt(position, level.getSeaLevel());
        callback.setReturnValue(
                natural == Biome.Precipitation.SNOW
                        ? Biome.Precipitation.SNOW
                        : Biome.Precipitation.NONE
        );
    }
}
