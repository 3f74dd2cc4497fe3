/*
 * Runs the island map program into a temporary folder and checks its output. The folder must hold
 * 21 files, including a README and an overview image. The values in generation.json must match the
 * IslandLayout constants. The 16-bit heightmap must span the world bounds, and its pixel at the
 * start position must hold the scaled surface height there.
 */
package dev.tellenex.world.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.tellenex.world.IslandLayout;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IslandMapGeneratorTest {
    /** The program has no smaller run than the full one (its only argument is the folder), about a minute. */
    @Test
    void theMapsAndGenerationJsonDescribeTheIslandTheGameGenerates(@TempDir Path folder) throws IOException {
        IslandMapGenerator.main(new String[] {folder.toString()});

        // Files.list keeps the folder open, so try-with-resources closes it after the names are
        // read.
        try (var files = Files.list(folder)) {
            List<String> names = files.map(path -> path.getFileName().toString()).toList();
            // The name list is passed as the failure message, so a wrong count shows which files
            // were written.
            assertEquals(21, names.size(), names::toString);
            assertTrue(names.contains("README.md") && names.contains("tellenex-island-overview.png"), names::toString);
        }
        JsonObject generation = JsonParser.parseString(Files.readString(folder.resolve("generation.json"))).getAsJsonObject();
        JsonObject bounds = generation.getAsJsonObject("world_bounds");
        JsonObject dimension = generation.getAsJsonObject("dimension");
        BufferedImage heightmap = ImageIO.read(folder.resolve("tellenex-island-heightmap-16bit.png").toFile());
        int blocksPerPixel = generation.get("blocks_per_pixel").getAsInt();
        int min = bounds.get("min").getAsInt();
        // The bounds are inclusive, so the width in blocks is max - min + 1. For example, min -100
        // and max 99 give 200 blocks, which is 50 pixels at 4 blocks per pixel.
        assertEquals(bounds.get("max").getAsInt() - min + 1, heightmap.getWidth() * blocksPerPixel);
        assertEquals(List.of(IslandLayout.START_X, IslandLayout.START_Z, IslandLayout.SLIME_CHUNK_X, IslandLayout.SLIME_CHUNK_Z),
                List.of(generation.getAsJsonObject("start").get("x").getAsInt(), generation.getAsJsonObject("start").get("z").getAsInt(),
                        generation.getAsJsonObject("guaranteed_slime_chunk").get("chunk_x").getAsInt(),
                        generation.getAsJsonObject("guaranteed_slime_chunk").get("chunk_z").getAsInt()));
        assertEquals(List.of(IslandLayout.MIN_Y, IslandLayout.GENERATION_HEIGHT, IslandLayout.MAX_BUILD_Y, IslandLayout.SEA_LEVEL),
                List.of(dimension.get("min_y").getAsInt(), dimension.get("height").getAsInt(),
                        dimension.get("maximum_player_build_y").getAsInt(), generation.get("sea_level").getAsInt()));

        double surface = IslandLayout.debugSample(IslandLayout.START_X, IslandLayout.START_Z).surfaceY();
        // The pixel is the block's offset from min divided by blocks per pixel. Integer division
        // rounds it down, since the offset is not negative inside the bounds.
        int pixelX = (IslandLayout.START_X - min) / blocksPerPixel;
        int pixelZ = (IslandLayout.START_Z - min) / blocksPerPixel;
        // The height is scaled from MIN_Y to MIN_Y + GENERATION_HEIGHT onto 0 to 65535 and
        // rounded. For example, a surface exactly halfway up gives 32767.5, which rounds to 32768.
        // Band 0 is read for the pixel.
        assertEquals(Math.round((surface - IslandLayout.MIN_Y) / IslandLayout.GENERATION_HEIGHT * 65_535.0),
                heightmap.getRaster().getSample(pixelX, pixelZ, 0));
    }
}
