// Stand-in for Minecraft's ServerboundSpectatorActionPacket: a spectator's menu selection (nothing is kept).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSpectatorActionPacket() implements Packet<Object> {
}
