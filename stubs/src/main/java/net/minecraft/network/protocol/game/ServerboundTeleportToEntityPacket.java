// Stand-in for Minecraft's ServerboundTeleportToEntityPacket: a spectator asking to teleport to an entity.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ServerboundTeleportToEntityPacket(UUID uuid) implements Packet<Object> {
}
