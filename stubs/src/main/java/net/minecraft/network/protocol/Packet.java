// Stand-in for Minecraft's Packet: a protocol message; the stand-in connections record the ones sent.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
