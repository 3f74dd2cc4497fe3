// Stand-in for Minecraft's ServerboundContainerClickPacket: a click in an open container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClickPacket(int containerId, int slot, int button) implements Packet<Object> {
}
