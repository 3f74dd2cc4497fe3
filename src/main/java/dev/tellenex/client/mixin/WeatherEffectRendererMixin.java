/*
 * Around extractRenderState, it temporarily raises the client level's rain level from the climate
 * snapshot so that vanilla draws snow, and restores it at return. The HEAD hook saves the old rain
 * level and sets a flag. The RETURN hook undoes the change only when that flag is set, so both
 * hooks share per-instance state and must pair within one call. A separate scaled snow clock
 * replaces the time argument of createSnowColumnInstance to speed up snow during blizzards.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.TellenexClient;
import dev.tellenex.client.ClientSnowWeatherOverride;
import dev.tellenex.climate.BlizzardModel;
import dev.tellenex.climate.ClimateVisualModel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WeatherEffectRenderer.class)
abstract class WeatherEffectRendererMixin {
	@Unique private boolean tellenex$snowOverrideActive;
	@Unique private float tellenex$previousRainLevel;
	@Unique private long tellenex$lastRawSnowTime = Long.MIN_VALUE;
	@Unique private long tellenex$adjustedSnowTime;
	@Unique private double tellenex$snowAnimationSpeed = 1.0;

	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private void tellenex$beginSnowOverride(
		ClientLevel level,
		float partialTick,
		Vec3 cameraPosition,
		WeatherRenderState renderState,
		CallbackInfo callback
	) {
		// With no snapshot nothing is overridden, and the speed keeps its previous value for the
		// clock update below.
		TellenexClient.climateState().current().ifPresent(snapshot -> {
			double effectiveBlizzard = BlizzardModel.effectiveIntensity(
				snapshot.blizzardIntensity(), snapshot.blizzardExposure());
			tellenex$snowAnimationSpeed = BlizzardModel.snowAnimationSpeed(
				snapshot.blizzardIntensity(), snapshot.blizzardExposure());
			float normalSnow = (float) ClimateVisualModel.snowIntensity(
				snapshot.hazardAmbientCelsius());
			// Any blizzard sets a floor of 0.55 that grows to 1.0; for example, effective
			// intensity 0.5 gives 0.55 + 0.225 = 0.775.
			float stormSnow = effectiveBlizzard > 0.0
				? (float) (0.55 + 0.45 * effectiveBlizzard) : 0.0F;
			float snowIntensity = Math.max(normalSnow, stormSnow);

			// This returns from the lambda only, so the clock update after it still runs.
			if (snowIntensity <= 0.0F) {
				return;
			}

			tellenex$snowOverrideActive = true;
			// The current level is saved before it is raised so that the RETURN hook can put it
			// back exactly.
			tellenex$previousRainLevel = level.getRainLevel(partialTick);
			level.setRainLevel(Math.max(tellenex$previousRainLevel, snowIntensity));
			// The flag passed is true when ambient temperature is at or below the global snow
			// start, or when a blizzard is in effect.
			ClientSnowWeatherOverride.begin(
				snapshot.hazardAmbientCelsius() <= snapshot.globalSnowStartCelsius()
					|| effectiveBlizzard > 0.0);
		});
		// Runs after the speed is refreshed, so the ticks elapsed since the last frame are scaled
		// by this frame's speed.
		tellenex$updateSnowClock(level.getGameTime());
	}

	@ModifyVariable(
		method = "createSnowColumnInstance",
		at = @At("HEAD"),
		argsOnly = true,
		ordinal = 0
	)
	private long tellenex$accelerateSnowAnimation(long rawTime) {
		// Ignores the raw time and relies on the HEAD hook having already advanced the adjusted
		// clock during this extraction.
		return tellenex$adjustedSnowTime;
	}

	@Inject(method = "extractRenderState", at = @At("RETURN"))
	private void tellenex$endSnowOverride(
		ClientLevel level,
		float partialTick,
		Vec3 cameraPosition,
		WeatherRenderState renderState,
		CallbackInfo callback
	) {
		if (!tellenex$snowOverrideActive) {
			return;
		}

		level.setRainLevel(tellenex$previousRainLevel);
		ClientSnowWeatherOverride.end();
		tellenex$snowOverrideActive = false;
	}

	// Advances the snow clock by elapsed game time scaled with the blizzard speed; resyncs on first use or time jumps back.
	@Unique
	private void tellenex$updateSnowClock(long rawTime) {
		if (tellenex$lastRawSnowTime == Long.MIN_VALUE || rawTime < tellenex$lastRawSnowTime) {
			tellenex$adjustedSnowTime = rawTime;
		} else {
			long elapsed = rawTime - tellenex$lastRawSnowTime;
			// For example, 20 elapsed ticks at speed 1.5 add 30. Rounding happens per update, so
			// the fractional part is dropped each time.
			tellenex$adjustedSnowTime += Math.round(elapsed * tellenex$snowAnimationSpeed);
		}
		tellenex$lastRawSnowTime = rawTime;
	}
}
