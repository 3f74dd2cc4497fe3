// Stand-in for Minecraft's ServerboundUseItemPacket: use of the item in one hand.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand) implements Packet<Object> {
}
