// Stand-in for Minecraft's ServerboundPlayerCommandPacket: the player starting or stopping to sprint.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerCommandPacket(Action action) implements Packet<Object> {
    public enum Action {
        START_SPRINTING,
        STOP_SPRINTING
    }
}
