// Stand-in for Minecraft's ServerboundInteractPacket: use of one hand on the entity with this id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundInteractPacket(int entityId, InteractionHand hand) implements Packet<Object> {
}
