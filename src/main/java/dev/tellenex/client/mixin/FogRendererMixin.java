/*
 * Post-processes the fog vanilla computes each frame, applying seven effects in a fixed order:
 * cold-climate fog, sandstorm, storm, blood rain, ocean-boundary fog, ocean blackout and eclipse
 * darkening. The distance effects only ever lower fog start and end values through Math.min, so
 * the nearest distance wins whatever the order. Cold fog overwrites the colour, and each later
 * colour effect blends toward its own tint or scales the colour down. Each colour step therefore
 * acts on the result of the earlier ones, and reordering them changes the final colour.
 */
package dev.tellenex.client.mixin;

import dev.tellenex.client.TellenexClient;
import dev.tellenex.client.AtmosphericClientEffects;
import dev.tellenex.client.EclipseClientEffects;
import dev.tellenex.client.OceanBoundaryClientEffects;
import dev.tellenex.client.SandstormClientEffects;
import dev.tellenex.climate.ClimateVisualModel;
import dev.tellenex.disasters.SandstormModel;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FogRenderer.class)
abstract class FogRendererMixin {

    @Inject(method = "setupFog", at = @At("RETURN"))
    private void tellenex$applyColdFog(
            Camera camera,
            int renderDistance,
            DeltaTracker deltaTracker,
            float partialTick,
            ClientLevel level,
            CallbackInfoReturnable<FogData> callback
    ) {
        // The returned FogData is modified in place, so the changes reach the caller without
        // setting a new return value.
        FogData fog = callback.getReturnValue();
        TellenexClient.climateState()
                .current()
                .ifPresent(snapshot -> {
                    // Cold fog applies only when the hazard ambient temperature is at or below the
                    // fog start temperature. Warmer snapshots, and an empty climate state, skip
                    // it.
                    if (snapshot.hazardAmbientCelsius()
                            > snapshot.fogStartCelsius()) {
                        return;
                    }

                    // Uses the farther of the two vanilla end distances as the baseline. When that
                    // is infinite, NaN or not positive, it falls back to the renderDistance
                    // argument.
                    double vanillaDistance = Math.max(
                            fog.environmentalEnd,
                            fog.renderDistanceEnd
                    );
                    if (!Double.isFinite(vanillaDistance)
                            || vanillaDistance <= 0.0) {
                        vanillaDistance = renderDistance;
                    }

                    float coldEnd = (float) ClimateVisualModel.fogDistanceBlocks(
                            snapshot.hazardAmbientCelsius(),
                            vanillaDistance,
                            snapshot.fogStartCelsius(),
                            snapshot.fogMaximumCelsius(),
                            snapshot.fogInitialDistanceBlocks(),
                            snapshot.fogMinimumDistanceBlocks()
                    );
                    // Fog starts at 15% of the cold end but no closer than 0.25 blocks: a 20-block
                    // end gives a 3-block start, and a 1-block end gives 0.25.
                    float coldStart = Math.max(0.25F, coldEnd * 0.15F);

                    // Math.min keeps any nearer fog vanilla already set, so the cold effect can
                    // only thicken fog.
                    fog.environmentalStart = Math.min(
                            fog.environmentalStart,
                            coldStart
                    );
                    fog.renderDistanceStart = Math.min(
                            fog.renderDistanceStart,
                            coldStart
                    );
                    fog.environmentalEnd = Math.min(
                            fog.environmentalEnd,
                            coldEnd
                    );
                    fog.renderDistanceEnd = Math.min(
                            fog.renderDistanceEnd,
                            coldEnd
                    );
                    fog.skyEnd = Math.min(fog.skyEnd, coldEnd);
                    fog.cloudEnd = Math.min(fog.cloudEnd, coldEnd);

                    // Unlike the later effects, the cold colour replaces the current colour
                    // outright instead of blending toward it.
                    fog.color.x = (float) ClimateVisualModel.coldFogRed(
                            snapshot.hazardAmbientCelsius(),
                            snapshot.fogStartCelsius(),
                            snapshot.fogMaximumCelsius()
                    );
                    fog.color.y = (float) ClimateVisualModel.coldFogGreen(
                            snapshot.hazardAmbientCelsius(),
                            snapshot.fogStartCelsius(),
                            snapshot.fogMaximumCelsius()
                    );
                    fog.color.z = (float) ClimateVisualModel.coldFogBlue(
                            snapshot.hazardAmbientCelsius(),
                            snapshot.fogStartCelsius(),
                            snapshot.fogMaximumCelsius()
                    );
                });

        float sandstormIntensity = SandstormClientEffects.intensity();
        // Intensities of 0.001 or less count as no effect; every effect below uses the same
        // threshold.
        if (sandstormIntensity > 0.001F) {
            float sandEnd = (float) SandstormModel.fogEndBlocks(
                    sandstormIntensity
            );
            // Sand fog starts at 10% of its end, no closer than 0.5 blocks.
            float sandStart = Math.max(0.5F, sandEnd * 0.1F);
            fog.environmentalStart = Math.min(
                    fog.environmentalStart,
                    sandStart
            );
            fog.renderDistanceStart = Math.min(
                    fog.renderDistanceStart,
                    sandStart
            );
            fog.environmentalEnd = Math.min(fog.environmentalEnd, sandEnd);
            fog.renderDistanceEnd = Math.min(fog.renderDistanceEnd, sandEnd);
            fog.skyEnd = Math.min(fog.skyEnd, sandEnd);
            fog.cloudEnd = Math.min(fog.cloudEnd, sandEnd);

            // Blends at most 92% of the way toward 0.80, 0.59, 0.20; at intensity 0.5 each channel
            // moves 46% from its current value toward that tint.
            float colorBlend = sandstormIntensity * 0.92F;
            fog.color.x += (0.80F - fog.color.x) * colorBlend;
            fog.color.y += (0.59F - fog.color.y) * colorBlend;
            fog.color.z += (0.20F - fog.color.z) * colorBlend;
        }

        // Eclipse intensity is read here but applied last, so its darkening scales the colour
        // after every other blend.
        float eclipseIntensity = EclipseClientEffects.intensity();
        float stormIntensity = AtmosphericClientEffects.stormIntensity();
        if (stormIntensity > 0.001F) {
            // The end falls linearly from 48 blocks at intensity 0 to 14 at intensity 1; at 0.5 it
            // is 31, with a start of 5.58 blocks.
            float stormEnd = 48.0F + -34.0F * stormIntensity;
            float stormStart = Math.max(1.0F, stormEnd * 0.18F);
            fog.environmentalStart = Math.min(
                    fog.environmentalStart,
                    stormStart
            );
            fog.renderDistanceStart = Math.min(
                    fog.renderDistanceStart,
                    stormStart
            );
            fog.environmentalEnd = Math.min(fog.environmentalEnd, stormEnd);
            fog.renderDistanceEnd = Math.min(fog.renderDistanceEnd, stormEnd);
            fog.skyEnd = Math.min(fog.skyEnd, stormEnd);
            fog.cloudEnd = Math.min(fog.cloudEnd, stormEnd);

            // Blends up to 72% toward 0.18, 0.22, 0.27.
            float blend = stormIntensity * 0.72F;
            fog.color.x += (0.18F - fog.color.x) * blend;
            fog.color.y += (0.22F - fog.color.y) * blend;
            fog.color.z += (0.27F - fog.color.z) * blend;
        }

        float bloodRainIntensity = AtmosphericClientEffects
                .bloodRainIntensity();
        if (bloodRainIntensity > 0.001F) {
            // Blood rain changes only the colour, blending up to 48% toward 0.30, 0.055, 0.065,
            // and leaves fog distances alone.
            float blend = bloodRainIntensity * 0.48F;
            fog.color.x += (0.30F - fog.color.x) * blend;
            fog.color.y += (0.055F - fog.color.y) * blend;
            fog.color.z += (0.065F - fog.color.z) * blend;
        }

        float oceanIntensity = OceanBoundaryClientEffects.fogIntensity();
        if (oceanIntensity > 0.001F) {
            // x*x*(3-2x) eases the effect in and out: 0.5 stays 0.5, 0.25 becomes 0.15625, and 1
            // stays 1.
            float shapedIntensity = oceanIntensity * oceanIntensity
                    * (3.0F - 2.0F * oceanIntensity);
            float vanillaEnd = Math.max(
                    fog.environmentalEnd,
                    fog.renderDistanceEnd
            );
            // The baseline falls back to the renderDistance argument when it is not finite or is
            // already 5 blocks or less.
            if (!Float.isFinite(vanillaEnd) || vanillaEnd <= 5.0F) {
                vanillaEnd = renderDistance;
            }

            // Pull the fog end towards 5 blocks as the boundary fog thickens.
            float oceanEnd = vanillaEnd + (5.0F - vanillaEnd)
                    * shapedIntensity;
            // With a 100-block baseline and shaped intensity 0.5, the end becomes 52.5 blocks and
            // the start 4.2.
            float oceanStart = Math.max(0.35F, oceanEnd * 0.08F);
            fog.environmentalStart = Math.min(
                    fog.environmentalStart,
                    oceanStart
            );
            fog.renderDistanceStart = Math.min(
                    fog.renderDistanceStart,
                    oceanStart
            );
            fog.environmentalEnd = Math.min(fog.environmentalEnd, oceanEnd);
            fog.renderDistanceEnd = Math.min(
                    fog.renderDistanceEnd,
                    oceanEnd
            );
            fog.skyEnd = Math.min(fog.skyEnd, oceanEnd);
            fog.cloudEnd = Math.min(fog.cloudEnd, oceanEnd);

            // The gray target darkens from 0.40 to 0.27 as shaped intensity rises, with blue 0.015
            // higher, and the blend reaches 92% at full intensity.
            float gray = 0.40F - shapedIntensity * 0.13F;
            float blend = shapedIntensity * 0.92F;
            fog.color.x += (gray - fog.color.x) * blend;
            fog.color.y += (gray - fog.color.y) * blend;
            fog.color.z += (gray + 0.015F - fog.color.z) * blend;
        }

        float oceanBlackout = OceanBoundaryClientEffects.blackoutIntensity();
        if (oceanBlackout > 0.001F) {
            // Blackout pulls the end from 5 blocks down to 1.5 at full intensity and caps the
            // start at 0.2 blocks.
            float blackFogEnd = 5.0F + -3.5F * oceanBlackout;
            fog.environmentalStart = Math.min(
                    fog.environmentalStart,
                    0.20F
            );
            fog.renderDistanceStart = Math.min(
                    fog.renderDistanceStart,
                    0.20F
            );
            fog.environmentalEnd = Math.min(
                    fog.environmentalEnd,
                    blackFogEnd
            );
            fog.renderDistanceEnd = Math.min(
                    fog.renderDistanceEnd,
                    blackFogEnd
            );
            fog.skyEnd = Math.min(fog.skyEnd, blackFogEnd);
            fog.cloudEnd = Math.min(fog.cloudEnd, blackFogEnd);
            // Scales the colour toward black rather than blending; at full blackout only 3% of
            // each channel remains.
            float remainingLight = 1.0F - oceanBlackout * 0.97F;
            fog.color.x *= remainingLight;
            fog.color.y *= remainingLight;
            fog.color.z *= remainingLight;
        }

        if (eclipseIntensity > 0.001F) {
            // At intensity 1 the fog colour becomes black; because this runs last, it dims every
            // tint applied above.
            float remainingLight = 1.0F - eclipseIntensity;
            fog.color.x *= remainingLight;
            fog.color.y *= remainingLight;
            fog.color.z *= remainingLight;
        }
    }
}
