/*
 * Recolors the sky state after LevelExtractor.extract has filled it in, for meteor showers and
 * eclipses. The meteor pass runs first, and the eclipse pass then blends over its result, so when
 * both are active the eclipse has the final say. Each pass reads an intensity from its client
 * effect class and is skipped at or below 0.001. The eclipse pass also moves the moon through
 * EclipseModel and forces the new-moon phase.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.EclipseClientEffects;
import dev.tellenex.client.MeteorShowerClientEffects;
import dev.tellenex.cosmos.EclipseModel;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.MoonPhase;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
abstract class LevelExtractorMixin {
	private static final int TELLENEX_METEOR_SKY = ARGB.color(255, 70, 24, 116);
	private static final int TELLENEX_METEOR_HORIZON = ARGB.color(255, 105, 38, 139);
	private static final int TELLENEX_ECLIPSE_SKY = ARGB.color(255, 0, 0, 0);
	private static final int TELLENEX_ECLIPSE_HORIZON = ARGB.color(0, 0, 0, 0);
	@Shadow @Final private LevelRenderState levelRenderState;

	@Inject(method = "extract", at = @At("TAIL"))
	private void tellenex$applyCosmosSky(
		DeltaTracker deltaTracker,
		Camera camera,
		float partialTick,
		CallbackInfo callback
	) {
		float meteorIntensity = MeteorShowerClientEffects.skyIntensity();
		if (meteorIntensity > 0.001F) {
			// Clouds fade as the meteor shower strengthens; at intensity 1 their alpha is
			// multiplied by 0 and they vanish.
			this.levelRenderState.cloudColor = ARGB.multiplyAlpha(
				this.levelRenderState.cloudColor,
				1.0F - meteorIntensity
			);
			// Blends scale linearly with intensity: at 0.5 the sky moves 0.43 and the horizon 0.36
			// toward the meteor colors. Math.min only caps them if intensity goes above 1.
			float skyBlend = Math.min(0.86F, meteorIntensity * 0.86F);
			float horizonBlend = Math.min(0.72F, meteorIntensity * 0.72F);
			this.levelRenderState.skyRenderState.skyColor = ARGB.srgbLerp(
				skyBlend,
				this.levelRenderState.skyRenderState.skyColor,
				TELLENEX_METEOR_SKY
			);
			this.levelRenderState.skyRenderState.sunriseAndSunsetColor = ARGB.srgbLerp(
				horizonBlend,
				this.levelRenderState.skyRenderState.sunriseAndSunsetColor,
				TELLENEX_METEOR_HORIZON
			);
			// Math.max means stars are never dimmed below what vanilla extracted; at intensity 1
			// they are at least 0.28.
			this.levelRenderState.skyRenderState.starBrightness = Math.max(
				this.levelRenderState.skyRenderState.starBrightness,
				meteorIntensity * 0.28F
			);
		}
		float eclipseIntensity = EclipseClientEffects.intensity();
		// Returning here skips only the eclipse pass, and any meteor changes above stay in place.
		if (eclipseIntensity <= 0.001F) {
			return;
		}
		this.levelRenderState.cloudColor = ARGB.multiplyAlpha(
			this.levelRenderState.cloudColor,
			1.0F - eclipseIntensity
		);
		// Unlike the meteor pass, there is no cap, so at intensity 1 the sky and horizon become
		// exactly the eclipse colors.
		float skyBlend = eclipseIntensity;
		float horizonBlend = eclipseIntensity;
		this.levelRenderState.skyRenderState.skyColor = ARGB.srgbLerp(
			skyBlend,
			this.levelRenderState.skyRenderState.skyColor,
			TELLENEX_ECLIPSE_SKY
		);
		this.levelRenderState.skyRenderState.sunriseAndSunsetColor = ARGB.srgbLerp(
			horizonBlend,
			this.levelRenderState.skyRenderState.sunriseAndSunsetColor,
			TELLENEX_ECLIPSE_HORIZON
		);
		this.levelRenderState.skyRenderState.starBrightness = Math.max(
			this.levelRenderState.skyRenderState.starBrightness,
			eclipseIntensity * 0.82F
		);
		// Needs the sun angle that was already extracted, so this must run at TAIL after vanilla
		// has set both angles.
		this.levelRenderState.skyRenderState.moonAngle = EclipseModel.eclipsedMoonAngle(
			this.levelRenderState.skyRenderState.moonAngle,
			this.levelRenderState.skyRenderState.sunAngle,
			eclipseIntensity
		);
		this.levelRenderState.skyRenderState.moonPhase = MoonPhase.NEW_MOON;
	}
}
