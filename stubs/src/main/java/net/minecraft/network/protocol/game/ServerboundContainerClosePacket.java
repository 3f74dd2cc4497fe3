// Stand-in for Minecraft's ServerboundContainerClosePacket: the client closed a container screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {
}
