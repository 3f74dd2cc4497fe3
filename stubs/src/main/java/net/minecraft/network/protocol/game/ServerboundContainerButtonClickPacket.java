// Stand-in for Minecraft's ServerboundContainerButtonClickPacket: a button pressed in an open container screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerButtonClickPacket(int containerId, int buttonId) implements Packet<Object> {
}
