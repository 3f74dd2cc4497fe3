// Stand-in for Minecraft's TextAlignment: which edge of a text sits at its x.
package net.minecraft.client.gui;

public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
