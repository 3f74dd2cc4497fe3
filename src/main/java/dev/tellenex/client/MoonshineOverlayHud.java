package dev.tellenex.client;

import dev.tellenex.Tellenex;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Moonshine screen tint and vignette drawn after the vanilla misc overlays. */
public final class MoonshineOverlayHud {
    private static final int VIGNETTE_BANDS = 10;

    private MoonshineOverlayHud() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS, Tellenex.id("moonshine_overlay"),
            MoonshineOverlayHud::extractRenderState);
    }

    private static void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        // The overlay is a visual distortion, so that setting scales it; at 0 nothing is drawn.
        double severity = MoonshineClientEffects.intensity()
            * ClientAccessibility.settings().visualDistortionIntensity();
        if (severity <= 0.0001) {
            return;
        }
        // The tint breathes slowly between 0.85 and 1.00 of its strength.
        double pulse = 0.925 + Math.sin(client.player.tickCount * 0.05) * 0.075;
        double pulsingSeverity = severity * pulse;
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), argb((int) Math.round(pulsingSeverity * 28.0), 0xC27A1E));
        drawVignette(graphics, pulsingSeverity);
    }

    private static void drawVignette(GuiGraphicsExtractor graphics, double severity) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Edge depth is a fifth of the shorter side, at least 10 px. Alpha falls off with the
        // square of the distance from the edge.
        int edgeSize = Math.max(10, Math.min(width, height) / 5);
        for (int band = 0; band < VIGNETTE_BANDS; band++) {
            int outer = edgeSize * band / VIGNETTE_BANDS;
            int inner = edgeSize * (band + 1) / VIGNETTE_BANDS;
            double falloff = 1.0 - band / (double) VIGNETTE_BANDS;
            int color = argb((int) Math.round(90.0 * severity * falloff * falloff), 0x4A2A10);
            // Top and bottom strips span the full width and the side strips fill between them,
            // so corners are not painted twice.
            graphics.fill(outer, outer, width - outer, inner, color);
            graphics.fill(outer, height - inner, width - outer, height - outer, color);
            graphics.fill(outer, inner, inner, height - inner, color);
            graphics.fill(width - inner, inner, width - outer, height - inner, color);
        }
    }

    private static int argb(int alpha, int rgb) {
        return (Math.clamp(alpha, 0, 255) << 24) | rgb;
    }
}
