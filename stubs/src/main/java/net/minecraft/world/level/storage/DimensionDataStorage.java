// Stand-in for Minecraft's DimensionDataStorage: saved data of one dimension, read through its codec from JSON files under the dimension's data folder and written back when dirty.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Keeps each data as JSON at namespace/path.json and writes it synchronously through a temporary
 * file, where Minecraft stores compressed NBT and saves in the background. A file that cannot be
 * read or decoded throws here, where Minecraft logs the error and goes on as if no file existed.
 */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** The data of this type: already loaded, read from its file, or new and empty. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data == null) {
            data = read(type);
            if (data == null) {
                data = type.constructor().get();
            }
            cache.put(type, data);
        }
        return data;
    }

    /** The data of this type if it is loaded or saved, otherwise null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data == null) {
            data = read(type);
            if (data != null) {
                cache.put(type, data);
            }
        }
        return data;
    }

    public Path getDataFile(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = getDataFile(type);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return type.codec().parse(JsonOps.INSTANCE, json)
                    .getOrThrow(message -> new IllegalStateException("Could not read " + file + ": " + message));
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + file, exception);
        }
    }

    /** Writes every dirty data through its codec and marks it clean. */
    public synchronized void saveAndJoin() {
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            if (entry.getValue().isDirty()) {
                write(entry.getKey(), entry.getValue());
                entry.getValue().setDirty(false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = getDataFile(type);
        JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, (T) data)
                .getOrThrow(message -> new IllegalStateException("Could not save " + file + ": " + message));
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, json.toString(), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save " + file, exception);
        }
    }
}
