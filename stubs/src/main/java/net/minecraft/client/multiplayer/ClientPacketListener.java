// Stand-in for Minecraft's ClientPacketListener: the client's end of its play connection (plain: it carries nothing itself).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
