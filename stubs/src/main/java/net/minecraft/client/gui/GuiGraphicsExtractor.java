// Stand-in for Minecraft's GuiGraphicsExtractor: records the text a screen or HUD element draws, translated, each image as its texture and drawn size, and the rectangles it fills (outlines draw nothing).
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final List<String> drawnText = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fills.add(new Fill(minX, minY, maxX, maxY, color));
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public void text(Font font, String text, int x, int y, int color) {
        drawnText.add(text);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x - font.width(text) / 2, y, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        drawnText.add("[image " + texture + " " + width + "x" + height + "]");
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        drawnText.add("[image " + texture + " " + width + "x" + height + "]");
    }

    /** Every text (and image note) drawn so far, in drawing order. */
    public List<String> drawnText() {
        return List.copyOf(drawnText);
    }

    /** Every rectangle filled so far, in drawing order. */
    public List<Fill> fills() {
        return List.copyOf(fills);
    }

    /** A filled rectangle: its corners and its ARGB colour. */
    public record Fill(int minX, int minY, int maxX, int maxY, int color) {
    }
}
