// Stand-in for Minecraft's ClientboundLevelChunkPacketData: a chunk's section data, written when it is made.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class ClientboundLevelChunkPacketData {
    private final byte[] buffer;

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        extractChunkData(data, chunk);
        this.buffer = new byte[data.readableBytes()];
        data.readBytes(buffer);
        data.release();
    }

    /** Writes every section of the chunk, lowest first. */
    private static void extractChunkData(FriendlyByteBuf buffer, LevelChunk chunk) {
        for (LevelChunkSection section : chunk.getSections()) {
            section.write(buffer);
        }
    }

    /** The section data as the client reads it. */
    byte[] sectionData() { return buffer.clone(); }
}
