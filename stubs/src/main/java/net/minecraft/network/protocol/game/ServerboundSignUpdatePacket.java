// Stand-in for Minecraft's ServerboundSignUpdatePacket: the text lines written on a sign.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ServerboundSignUpdatePacket(BlockPos pos, boolean isFrontText, List<String> lines) implements Packet<Object> {
}
