// Stand-in for Minecraft's Gui: the in-game HUD with its chat and debug overlay.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final DebugScreenOverlay debugOverlay;

    public Gui(Minecraft minecraft) {
        this.debugOverlay = new DebugScreenOverlay(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** The HUD elements mods attached, then the debug overlay while it is shown. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        HudElementRegistry.extractAll(graphics, deltaTracker);
        if (debugOverlay.showDebugScreen()) {
            debugOverlay.extractRenderState(graphics);
        }
    }
}
