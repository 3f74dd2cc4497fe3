/*
 * Draws full-screen heat and radiation tints after the vanilla misc overlays. Each frame reads the
 * latest climate and radiation payloads and turns them into target severities. It eases three
 * static severities toward those targets using the real time since the last frame. Radiation takes
 * over completely: while its eased severity is above a tiny threshold, only the blue grade and
 * vignette are drawn. Otherwise a pulsing warm grade and vignette follow body temperature, with a
 * textured frame on hot sand. reset() zeroes all the eased state, so overlays fade in from nothing
 * afterward.
 */
package dev.tellenex.client;

import dev.tellenex.Tellenex;
import dev.tellenex.climate.HeatExposureModel;
import dev.tellenex.network.ClimateStatePayload;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Heat and radiation screen overlays drawn after the vanilla misc overlays. */
public final class HeatOverlayHud {
    private static final Identifier HOT_SAND_FRAME = Tellenex.id("textures/misc/heat_overlay.png");
    private static final int FRAME_TEXTURE_SIZE = 256;
    private static final int VIGNETTE_BANDS = 12;

    /**
     * These eased severities persist across frames. Each one only moves by the step that
     * approachSeverity computes from elapsed time.
     */
    private static double visualSeverity;
    private static double hotSandFrameSeverity;
    private static double radiationVisualSeverity;
    /**
     * A value of 0 means no frame has been timed yet, so the next frame eases by nothing instead
     * of by a huge gap.
     */
    private static long lastFrameNanos;

    private HeatOverlayHud() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS, Tellenex.id("heat_vignette"),
            HeatOverlayHud::extractRenderState);
    }

    public static void reset() {
        visualSeverity = 0.0;
        hotSandFrameSeverity = 0.0;
        radiationVisualSeverity = 0.0;
        lastFrameNanos = 0L;
    }

    private static void extractRenderState(
        GuiGraphicsExtractor graphics,
        DeltaTracker deltaTracker
    ) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }

        ClimateStatePayload climate = TellenexClient.climateState().current().orElse(null);
        double targetRadiationSeverity = TellenexClient.radiationState().current()
            .map(payload -> payload.severity())
            .orElse(0.0);
        // Nothing is drawn or timed when there is no climate data and no radiation to show or fade
        // out. The elapsed-time cap below keeps the first frame after such a gap from jumping.
        if (climate == null && targetRadiationSeverity <= 0.0 && radiationVisualSeverity <= 0.0001) {
            return;
        }
        // Any radiation sends the heat target to 0, so heat fades out under radiation. Body
        // temperature maps linearly: 37.5 °C gives 0, 38.25 gives 0.5, and 39.0 or above gives 1.
        double targetSeverity = climate == null || targetRadiationSeverity > 0.0
            ? 0.0
            : Math.clamp((climate.bodyCelsius() - 37.5) / 1.5, 0.0, 1.0);
        long frameNanos = System.nanoTime();
        // The frame gap is capped at 0.1 s, so a stall or hitch advances a fade by at most one
        // tenth of its duration.
        double elapsedSeconds = lastFrameNanos == 0L
            ? 0.0
            : Math.clamp((frameNanos - lastFrameNanos) / 1_000_000_000.0, 0.0, 0.1);
        lastFrameNanos = frameNanos;

        // Without climate data, heat fades use fixed durations of 0.75 s in and 1.5 s out. The
        // server-sent durations apply otherwise.
        visualSeverity = approachSeverity(
            visualSeverity,
            targetSeverity,
            elapsedSeconds,
            climate == null ? 0.75 : climate.heatOverlayFadeInSeconds(),
            climate == null ? 1.5 : climate.heatOverlayFadeOutSeconds()
        );
        radiationVisualSeverity = approachSeverity(
            radiationVisualSeverity,
            targetRadiationSeverity,
            elapsedSeconds,
            0.55,
            1.35
        );
        // The sand frame follows the heat target only when the climate reports hot sand, and fades
        // out otherwise.
        double targetHotSandSeverity = climate != null && climate.hotSand()
            ? targetSeverity
            : 0.0;
        hotSandFrameSeverity = approachSeverity(
            hotSandFrameSeverity,
            targetHotSandSeverity,
            elapsedSeconds,
            climate == null ? 0.75 : climate.heatOverlayFadeInSeconds(),
            climate == null ? 1.5 : climate.heatOverlayFadeOutSeconds()
        );
        if (visualSeverity <= 0.0001 && hotSandFrameSeverity <= 0.0001
            && radiationVisualSeverity <= 0.0001) {
            return;
        }

        // The heat pulse swings between 0.88 and 1.00 with the player's tick count.
        double pulse = 0.94 + Math.sin(client.player.tickCount * 0.12) * 0.06;
        if (radiationVisualSeverity > 0.0001) {
            // The radiation pulse is faster and deeper, between 0.80 and 1.00.
            double radiationPulse = 0.90 + Math.sin(client.player.tickCount * 0.17) * 0.10;
            double severity = radiationVisualSeverity * radiationPulse;
            drawRadiationColorGrade(graphics, severity);
            drawRadiationVignette(graphics, severity);
            return;
        }
        double pulsingSeverity = visualSeverity * pulse;

        drawWarmColorGrade(graphics, pulsingSeverity);
        drawVignette(graphics, pulsingSeverity);
        if (hotSandFrameSeverity > 0.0001) {
            drawHotSandFrame(graphics, hotSandFrameSeverity * pulse);
        }
    }

    private static double approachSeverity(
        double current,
        double target,
        double elapsedSeconds,
        double fadeInSeconds,
        double fadeOutSeconds
    ) {
        // Converts a fade duration into a per-second rate. A 0.75 s fade-in over a 1/60 s frame
        // gives a step of about 0.022, which is passed to
        // HeatExposureModel.approachVisualSeverity.
        double rate = target > current ? 1.0 / fadeInSeconds : 1.0 / fadeOutSeconds;
        return HeatExposureModel.approachVisualSeverity(current, target, rate * elapsedSeconds);
    }

    private static void drawWarmColorGrade(GuiGraphicsExtractor graphics, double severity) {
        // At full severity the whole-screen tint reaches an alpha of only 18 out of 255.
        int alpha = (int) Math.round(severity * 18.0);
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), argb(alpha, 0xFF4A18));
    }

    private static void drawRadiationColorGrade(GuiGraphicsExtractor graphics, double severity) {
        int alpha = (int) Math.round(severity * 22.0);
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), argb(alpha, 0x145CFF));
    }

    private static void drawVignette(GuiGraphicsExtractor graphics, double severity) {
        drawColoredVignette(graphics, severity, 0xD92F12, 72.0);
    }

    private static void drawRadiationVignette(GuiGraphicsExtractor graphics, double severity) {
        drawColoredVignette(graphics, severity, 0x176BFF, 86.0);
    }

    private static void drawColoredVignette(
        GuiGraphicsExtractor graphics,
        double severity,
        int rgb,
        double maximumAlpha
    ) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // The vignette depth is a sixth of the shorter GUI side, but at least 12. A 480 × 270 GUI
        // gives 45.
        int edgeSize = Math.max(12, Math.min(width, height) / 6);
        for (int band = 0; band < VIGNETTE_BANDS; band++) {
            // Band k spans 45k/12 to 45(k+1)/12 pixels from each edge. The side strips run only
            // between inner and height - inner, so the four fills do not overlap at the corners.
            int outer = edgeSize * band / VIGNETTE_BANDS;
            int inner = edgeSize * (band + 1) / VIGNETTE_BANDS;
            double falloff = 1.0 - band / (double) VIGNETTE_BANDS;
            // Alpha falls off quadratically toward the centre. With maximum 72 and severity 1,
            // band 0 gets 72 and band 6 gets 18.
            int alpha = (int) Math.round(maximumAlpha * severity * falloff * falloff);
            int color = argb(alpha, rgb);
            graphics.fill(outer, outer, width - outer, inner, color);
            graphics.fill(outer, height - inner, width - outer, height - outer, color);
            graphics.fill(outer, inner, inner, height - inner, color);
            graphics.fill(width - inner, inner, width - outer, height - inner, color);
        }
    }

    private static void drawHotSandFrame(GuiGraphicsExtractor graphics, double severity) {
        // The frame texture is stretched over the whole GUI and tinted white with an alpha of up
        // to 130, so only its transparency changes with severity.
        int alpha = (int) Math.round(severity * 130.0);
        graphics.blit(
            RenderPipelines.GUI_TEXTURED,
            HOT_SAND_FRAME,
            0,
            0,
            0.0f,
            0.0f,
            graphics.guiWidth(),
            graphics.guiHeight(),
            FRAME_TEXTURE_SIZE,
            FRAME_TEXTURE_SIZE,
            FRAME_TEXTURE_SIZE,
            FRAME_TEXTURE_SIZE,
            argb(alpha, 0xFFFFFF)
        );
    }

    private static int argb(int alpha, int rgb) {
        // Alpha is clamped to one byte before shifting, so a severity above 1 cannot spill into
        // other bits. The rgb value is expected to fit in the low 24 bits.
        return (Math.clamp(alpha, 0, 255) << 24) | rgb;
    }
}
