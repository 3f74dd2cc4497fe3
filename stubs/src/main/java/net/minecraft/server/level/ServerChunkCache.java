// Stand-in for Minecraft's ServerChunkCache: a server level's chunks; a new one takes its blocks from its file if it was saved after a change, else from the level's generator (a flat floor where the level has none).
package net.minecraft.server.level;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.storage.LevelResource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel serverLevel;
    private final ChunkGenerator generator;
    /** region/<namespace>/<path> under the world folder: one file per saved chunk. */
    private final Path regionFolder;
    /** Made on the first generated chunk, when the level is complete. */
    private WorldGenContext worldGenContext;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        super(level);
        this.serverLevel = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
        this.regionFolder = level.getServer().getWorldPath(LevelResource.ROOT).resolve("region")
                .resolve(level.dimension().identifier().getNamespace()).resolve(level.dimension().identifier().getPath());
    }

    /** The level's generator; null for a flat level. */
    public ChunkGenerator getGenerator() { return generator; }

    /** A block change the clients would be sent; nothing is sent by the plain engine. */
    public void blockChanged(BlockPos position) {
    }

    /** A saved chunk gets its blocks from its file (a generated one still gets its structures and biomes). */
    @Override
    protected void fill(LevelChunk chunk) {
        Path file = chunkFile(chunk.getPos());
        boolean saved = Files.isRegularFile(file);
        if (generator == null) {
            if (!saved) {
                fillFlat(chunk);
            }
        } else {
            if (worldGenContext == null) {
                worldGenContext = new WorldGenContext(serverLevel, generator);
            }
            if (saved) {
                worldGenContext.generateBiomes(chunk);
            } else {
                worldGenContext.generate(chunk);
            }
        }
        if (saved) {
            read(chunk, file);
        }
    }

    private Path chunkFile(ChunkPos position) {
        return regionFolder.resolve(position.x() + "_" + position.z() + ".json");
    }

    /**
     * Writes each loaded chunk with a block set since it was made or read: its sections that are not
     * only air (by index, each a palette of states and one palette index per cell, y then z then x),
     * and the book of each lectern that holds one (by packed position).
     */
    public void save() {
        for (LevelChunk chunk : loadedChunks()) {
            if (!chunk.isUnsaved()) {
                continue;
            }
            JsonObject sections = new JsonObject();
            LevelChunkSection[] all = chunk.getSections();
            for (int index = 0; index < all.length; index++) {
                if (all[index].hasOnlyAir()) {
                    continue;
                }
                Map<BlockState, Integer> ids = new HashMap<>();
                JsonArray palette = new JsonArray();
                JsonArray cells = new JsonArray();
                for (int cell = 0; cell < 4096; cell++) {
                    BlockState state = all[index].getBlockState(cell & 15, cell >> 8, cell >> 4 & 15);
                    cells.add(ids.computeIfAbsent(state, added -> {
                        palette.add(BlockState.CODEC.encodeStart(JsonOps.INSTANCE, added).getOrThrow());
                        return palette.size() - 1;
                    }));
                }
                JsonObject section = new JsonObject();
                section.add("palette", palette);
                section.add("cells", cells);
                sections.add(String.valueOf(index), section);
            }
            JsonObject lecterns = new JsonObject();
            chunk.getBlockEntities().forEach((position, blockEntity) -> {
                if (blockEntity instanceof LecternBlockEntity lectern && lectern.hasBook()) {
                    lecterns.add(String.valueOf(position.asLong()),
                            ItemStack.OPTIONAL_CODEC.encodeStart(JsonOps.INSTANCE, lectern.getBook()).getOrThrow());
                }
            });
            JsonObject saved = new JsonObject();
            saved.add("sections", sections);
            saved.add("lecterns", lecterns);
            Path file = chunkFile(chunk.getPos());
            try {
                Files.createDirectories(regionFolder);
                Files.writeString(file, saved.toString(), StandardCharsets.UTF_8);
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not save " + file, exception);
            }
            chunk.setUnsaved(false);
        }
    }

    private void read(LevelChunk chunk, Path file) {
        JsonObject saved;
        try {
            saved = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + file, exception);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (Map.Entry<String, JsonElement> entry : saved.getAsJsonObject("sections").entrySet()) {
            int bottom = chunk.getMinY() + Integer.parseInt(entry.getKey()) * 16;
            JsonObject section = entry.getValue().getAsJsonObject();
            List<BlockState> palette = new ArrayList<>();
            for (JsonElement state : section.getAsJsonArray("palette")) {
                palette.add(BlockState.CODEC.parse(JsonOps.INSTANCE, state).getOrThrow());
            }
            JsonArray cells = section.getAsJsonArray("cells");
            for (int cell = 0; cell < 4096; cell++) {
                BlockState state = palette.get(cells.get(cell).getAsInt());
                if (!state.isAir()) {
                    cursor.set(chunk.getPos().getMinBlockX() + (cell & 15), bottom + (cell >> 8), chunk.getPos().getMinBlockZ() + (cell >> 4 & 15));
                    chunk.setBlockState(cursor, state, 0);
                }
            }
        }
        for (Map.Entry<String, JsonElement> entry : saved.getAsJsonObject("lecterns").entrySet()) {
            if (chunk.getBlockEntity(BlockPos.of(Long.parseLong(entry.getKey()))) instanceof LecternBlockEntity lectern) {
                lectern.setBook(ItemStack.OPTIONAL_CODEC.parse(JsonOps.INSTANCE, entry.getValue()).getOrThrow());
            }
        }
    }

    /** Bedrock, two dirt and a grass layer at the bottom of the level. */
    private void fillFlat(LevelChunk chunk) {
        int bottom = serverLevel.getMinY();
        BlockState[] layers = {
                Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()};
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int layer = 0; layer < layers.length; layer++) {
                    cursor.set(chunk.getPos().getMinBlockX() + x, bottom + layer, chunk.getPos().getMinBlockZ() + z);
                    chunk.setBlockState(cursor, layers[layer], 0);
                }
            }
        }
    }
}
