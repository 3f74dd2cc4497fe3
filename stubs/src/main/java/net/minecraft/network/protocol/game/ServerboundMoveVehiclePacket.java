// Stand-in for Minecraft's ServerboundMoveVehiclePacket: the position and rotation a client reports for its vehicle.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundMoveVehiclePacket(double x, double y, double z, float yRot, float xRot) implements Packet<Object> {
}
