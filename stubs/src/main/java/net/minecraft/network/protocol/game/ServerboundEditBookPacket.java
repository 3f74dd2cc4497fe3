// Stand-in for Minecraft's ServerboundEditBookPacket: edited book pages and an optional signing title.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.protocol.Packet;

public record ServerboundEditBookPacket(int slot, List<String> pages, Optional<String> title) implements Packet<Object> {
}
