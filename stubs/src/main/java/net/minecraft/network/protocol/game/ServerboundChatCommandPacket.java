// Stand-in for Minecraft's ServerboundChatCommandPacket: a command typed by the player, without the slash.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<Object> {
}
