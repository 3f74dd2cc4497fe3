// Stand-in for Minecraft's KeyboardHandler: keeps the clipboard text.
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
