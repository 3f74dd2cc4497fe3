/*
 * Shows a fixed panel of climate readings taken from a payload: the ambient temperature, the
 * blizzard probability and any active blizzard. Every frame it redraws a centered box and three
 * text lines from that stored data, which never changes after the screen opens. Opening it does
 * not pause the game.
 */
package dev.tellenex.client;

import dev.tellenex.network.ThermometerScreenPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ThermometerScreen extends Screen {
    private final ThermometerScreenPayload data;

    public ThermometerScreen(ThermometerScreenPayload data) {
        super(Component.translatable("screen.tellenex.thermometer.title"));
        this.data = data;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int panelWidth = 230;
        int panelHeight = 112;
        // The panel is centered on the screen. For example, a width of 480 gives left = (480 -
        // 230) / 2 = 125.
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - panelHeight) / 2;
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xE018242C);
        graphics.outline(left, top, panelWidth, panelHeight, 0xFF7FCBE8);
        graphics.centeredText(this.font, this.title, this.width / 2, top + 12, 0xFFBFEFFF);
        graphics.text(
            this.font,
            Component.translatable("screen.tellenex.thermometer.temperature", formatCelsius(data.ambientCelsius())),
            left + 18,
            top + 38,
            0xFFFFFFFF
        );
        // The probability is shown as a whole percent, so 0.456 becomes "46%". The text is colored
        // by probabilityColor.
        graphics.text(
            this.font,
            Component.translatable(
                "screen.tellenex.thermometer.blizzard_probability",
                String.format(Locale.ROOT, "%.0f%%", data.blizzardProbability() * 100.0)
            ),
            left + 18,
            top + 58,
            probabilityColor(data.blizzardProbability())
        );
        // Any positive active intensity is shown as a percent. Otherwise the clear-weather message
        // is used.
        Component status = data.activeBlizzardIntensity() > 0.0
            ? Component.translatable(
                "screen.tellenex.thermometer.blizzard_active",
                String.format(Locale.ROOT, "%.0f%%", data.activeBlizzardIntensity() * 100.0)
            )
            : Component.translatable("screen.tellenex.thermometer.blizzard_clear");
        graphics.text(this.font, status, left + 18, top + 78, 0xFFA9DFF5);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static String formatCelsius(double value) {
        // Always prints a sign and one decimal in the root locale, so 4 becomes "+4.0 °C".
        return String.format(Locale.ROOT, "%+.1f °C", value);
    }

    /**
     * Three bands: 0.60 and above, 0.30 up to 0.60, and below 0.30. A probability of exactly 0.30
     * falls in the middle band.
     */
    private static int probabilityColor(double probability) {
        if (probability >= 0.60) {
            return 0xFFFF8A80;
        }
        if (probability >= 0.30) {
            return 0xFFFFD180;
        }
        return 0xFFA5D6A7;
    }
}
