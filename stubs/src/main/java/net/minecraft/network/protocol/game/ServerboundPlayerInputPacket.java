// Stand-in for Minecraft's ServerboundPlayerInputPacket: the movement keys a client holds.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerInputPacket(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift,
                                           boolean sprint) implements Packet<Object> {
}
