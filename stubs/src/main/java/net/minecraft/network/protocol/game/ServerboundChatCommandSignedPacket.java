// Stand-in for Minecraft's ServerboundChatCommandSignedPacket: a command with signed arguments, without the slash (signatures are not kept).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandSignedPacket(String command) implements Packet<Object> {
}
