// Stand-in for Minecraft's ActiveTextCollector: takes the texts a screen lays out.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface ActiveTextCollector {
    void accept(TextAlignment alignment, int x, int y, Component text);
}
