/*
 * After the camera computes its orientation each update, adds the summed earthquake and moonshine
 * offsets to yaw and pitch and reapplies the rotation. Pitch is clamped to the -90 to 90 degree
 * range, so combined offsets cannot tip the view past straight up or down.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.EarthquakeClientEffects;
import dev.tellenex.client.MoonshineClientEffects;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
abstract class CameraEarthquakeMixin {

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "update", at = @At("TAIL"))
    private void tellenex$applyEarthquakeShake(DeltaTracker deltaTracker, CallbackInfo callback) {
        Camera camera = (Camera) (Object) this;
        float yawOffset = EarthquakeClientEffects.yawOffsetDegrees()
                + MoonshineClientEffects.yawOffsetDegrees();
        float pitchOffset = EarthquakeClientEffects.pitchOffsetDegrees()
                + MoonshineClientEffects.pitchOffsetDegrees();
        // When both sums are zero, vanilla's rotation is left untouched and setRotation is not
        // called.
        if (yawOffset == 0.0F && pitchOffset == 0.0F) {
            return;
        }
        setRotation(camera.yRot() + yawOffset,
                Math.clamp(camera.xRot() + pitchOffset, -90.0F, 90.0F));
    }
}
