// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk sent to a client, with its section data.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        this.x = chunk.getPos().x();
        this.z = chunk.getPos().z();
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    /** The section data as the client reads it. */
    public byte[] sectionData() { return chunkData.sectionData(); }
}
