// Stand-in for Minecraft's WorldPresets: reads a world preset from the data on the class path and builds its overworld generator through the chunk generator codecs.
package net.minecraft.world.level.levelgen.presets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class WorldPresets {
    private WorldPresets() {
    }

    /**
     * The generator of "minecraft:overworld" in data/&lt;namespace&gt;/worldgen/world_preset/&lt;path&gt;.json.
     * Its codec must be registered (a mod's initializer does that) before this is called.
     *
     * @throws IllegalStateException when the preset is missing or its generator does not decode
     */
    public static ChunkGenerator overworldGenerator(Identifier presetId) {
        String path = "data/" + presetId.getNamespace() + "/worldgen/world_preset/" + presetId.getPath() + ".json";
        URL url = ClasspathResources.list("data").get(path);
        if (url == null) {
            throw new IllegalStateException("World preset " + presetId + " not found at " + path);
        }
        JsonObject preset;
        try (InputStream input = ClasspathResources.open(url);
             Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            preset = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read world preset " + presetId, exception);
        }
        JsonObject dimensions = preset.getAsJsonObject("dimensions");
        JsonObject overworld = dimensions == null ? null : dimensions.getAsJsonObject("minecraft:overworld");
        JsonElement generator = overworld == null ? null : overworld.get("generator");
        if (generator == null) {
            throw new IllegalStateException("World preset " + presetId + " has no overworld generator");
        }
        return ChunkGenerator.CODEC.parse(JsonOps.INSTANCE, generator)
                .getOrThrow(message -> new IllegalStateException("World preset " + presetId + ": " + message));
    }
}
