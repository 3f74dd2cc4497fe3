// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk sent to a client, its section data written when the packet is made.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final int x;
    private final int z;
    private final byte[] sectionData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        this.x = chunk.getPos().x();
        this.z = chunk.getPos().z();
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        extractChunkData(buffer, chunk);
        this.sectionData = new byte[buffer.readableBytes()];
        buffer.readBytes(sectionData);
        buffer.release();
    }

    /** Writes every section of the chunk, lowest first. */
    private static void extractChunkData(FriendlyByteBuf buffer, LevelChunk chunk) {
        for (LevelChunkSection section : chunk.getSections()) {
            section.write(buffer);
        }
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    /** The section data as the client reads it. */
    public byte[] sectionData() { return sectionData.clone(); }
}
