// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: a creative-mode client setting an inventory slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ServerboundSetCreativeModeSlotPacket(int slot, ItemStack itemStack) implements Packet<Object> {
}
