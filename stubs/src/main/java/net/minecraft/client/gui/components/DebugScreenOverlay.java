// Stand-in for Minecraft's DebugScreenOverlay: the F3 lines about the player's position, drawn as text while shown.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

public class DebugScreenOverlay {
    private final Minecraft minecraft;
    private boolean shown;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void toggleOverlay() {
        shown = !shown;
    }

    public boolean showDebugScreen() {
        return shown;
    }

    /**
     * Minecraft's F3 screen shows many more lines than these four, including a right-hand column;
     * this stub draws only the player's position, block, chunk and facing.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", player.getX(), player.getY(), player.getZ()));
        lines.add(String.format(Locale.ROOT, "Block: %d %d %d", player.getBlockX(), player.getBlockY(), player.getBlockZ()));
        lines.add(String.format(Locale.ROOT, "Chunk: %d %d %d", player.getBlockX() >> 4, player.getBlockY() >> 4, player.getBlockZ() >> 4));
        lines.add(String.format(Locale.ROOT, "Facing: (%.1f / %.1f)", player.getYRot(), player.getXRot()));
        extractLines(lines, graphics);
    }

    private void extractLines(List<String> lines, GuiGraphicsExtractor graphics) {
        for (int index = 0; index < lines.size(); index++) {
            graphics.text(minecraft.font, lines.get(index), 2, 2 + index * minecraft.font.lineHeight, 0xFFE0E0E0);
        }
    }
}
