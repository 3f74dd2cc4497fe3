/*
 * Samples the island terrain once per pixel over a square block area and writes the results as PNG
 * layers, a JSON metadata file and a Markdown guide. main walks a 3072×3072 grid and calls
 * IslandLayout.debugSample at block coordinates four apart. Each sample's fields go into every
 * per-layer image in that same pass, and the raw surface heights are kept in a flat array. A
 * second pass derives slope from that array, because slope needs neighbouring samples that are
 * only complete after the first pass. Labels are painted on the overview after both passes, and
 * then every image and both text files are written to the output directory.
 */
package dev.tellenex.world.tool;

import dev.tellenex.world.CoastType;
import dev.tellenex.world.IslandLayout;
import dev.tellenex.world.IslandRegion;
import dev.tellenex.world.IslandTerrainModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Generates island reference maps from the samples of {@link IslandLayout}. */
public final class IslandMapGenerator {
    /**
     * The grid spans IMAGE_SIZE * BLOCKS_PER_PIXEL = 3072 * 4 = 12288 blocks per axis, which is
     * why WORLD_MAX is WORLD_MIN + 12288 - 1 = 6143; the three constants must change together.
     */
    private static final int BLOCKS_PER_PIXEL = 4;
    private static final int IMAGE_SIZE = 3_072;
    private static final int WORLD_MIN = -6_144;
    /**
     * Used only in the metadata output; the sampling loop derives coordinates from WORLD_MIN, so
     * its last sample is at -6144 + 3071 * 4 = 6140.
     */
    private static final int WORLD_MAX = 6_143;

    private IslandMapGenerator() {}

    /** Writes a heightmap, region maps, debug layers, an overview, and metadata into a directory. */
    public static void main(String[] arguments) throws IOException {
        // With no argument the output goes to worldgen/generated, resolved against the working
        // directory.
        var output = arguments.length == 0 ? Path.of("worldgen", "generated") : Path.of(arguments[0]);
        // createDirectories does not fail when the directory already exists, so reruns overwrite
        // the files in place.
        Files.createDirectories(output);

        // The heightmap uses 16-bit gray so elevations keep fine resolution, while the debug
        // layers from grayImage use 8 bits.
        var heightmap = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_USHORT_GRAY);
        var heights = heightmap.getRaster();
        var biomes = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        var overview = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        var continentalness = grayImage();
        var rawContinentalness = grayImage();
        var warpedContinentalness = grayImage();
        var islandMask = grayImage();
        var coastlineCurvature = grayImage();
        var erosion = grayImage();
        var riverMask = grayImage();
        var coastTypes = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        var coastMaterials = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        var mountainMask = grayImage();
        var mountainRegion = grayImage();
        var ridgeField = grayImage();
        var valleyField = grayImage();
        var peakField = grayImage();
        var slopeMap = grayImage();
        var biomeBlend = grayImage();
        var continentalnessRaster = continentalness.getRaster();
        var rawContinentalnessRaster = rawContinentalness.getRaster();
        var warpedContinentalnessRaster = warpedContinentalness.getRaster();
        var islandMaskRaster = islandMask.getRaster();
        var coastlineCurvatureRaster = coastlineCurvature.getRaster();
        var erosionRaster = erosion.getRaster();
        var riverRaster = riverMask.getRaster();
        var mountainRaster = mountainMask.getRaster();
        var mountainRegionRaster = mountainRegion.getRaster();
        var ridgeRaster = ridgeField.getRaster();
        var valleyRaster = valleyField.getRaster();
        var peakRaster = peakField.getRaster();
        var slopeRaster = slopeMap.getRaster();
        var blendRaster = biomeBlend.getRaster();
        // Row-major copy of the surface heights, indexed pixelZ * IMAGE_SIZE + pixelX, holding
        // about 9.4 million doubles (roughly 75 MB) so the slope pass can read neighbours without
        // sampling the model again.
        var sampledHeights = new double[IMAGE_SIZE * IMAGE_SIZE];

        for (int pixelZ = 0; pixelZ < IMAGE_SIZE; pixelZ++) {
            // Each pixel samples the single block at WORLD_MIN + pixel * 4; pixel 0 maps to -6144
            // and pixel 1536 maps to block 0.
            var z = WORLD_MIN + pixelZ * BLOCKS_PER_PIXEL;
            for (int pixelX = 0; pixelX < IMAGE_SIZE; pixelX++) {
                var x = WORLD_MIN + pixelX * BLOCKS_PER_PIXEL;
                var terrain = IslandLayout.debugSample(x, z);
                // Maps the surface from IslandLayout.MIN_Y to 0 and from MIN_Y + GENERATION_HEIGHT
                // to 65535, linearly in between.
                int encodedHeight = (int) Math.round((terrain.surfaceY() - IslandLayout.MIN_Y) / IslandLayout.GENERATION_HEIGHT * 65_535.0);
                // Any height outside that span is clamped to 0 or 65535 rather than wrapping in
                // the unsigned 16-bit sample.
                heights.setSample(pixelX, pixelZ, 0, Math.clamp(encodedHeight, 0, 65_535));
                sampledHeights[pixelZ * IMAGE_SIZE + pixelX] = terrain.surfaceY();

                var regionColor = color(terrain.region());
                biomes.setRGB(pixelX, pixelZ, regionColor.getRGB());
                // Brightness multiplier from height above sea level, limited to 0.52–1.07. For
                // example, 150 blocks above gives 0.72 + 0.5, capped to 1.07; sea level gives
                // 0.72; 90 blocks below gives 0.72 - 0.20 = 0.52.
                double shade = 0.72 + Math.clamp((terrain.surfaceY() - IslandLayout.SEA_LEVEL) / 300.0, -0.20, 0.35);
                overview.setRGB(pixelX, pixelZ, shade(regionColor, shade).getRGB());
                // Signed fields use the range -1 to 1, so a value of 0 becomes mid-gray 128 (127.5
                // rounded); the masks and fields below use 0 to 1.
                continentalnessRaster.setSample(pixelX, pixelZ, 0, gray(terrain.continentalness(), -1.0, 1.0));
                rawContinentalnessRaster.setSample(pixelX, pixelZ, 0, gray(terrain.rawContinentalness(), -1.0, 1.0));
                warpedContinentalnessRaster.setSample(
                        pixelX, pixelZ, 0, gray(terrain.warpedContinentalness(), -1.0, 1.0));
                islandMaskRaster.setSample(pixelX, pixelZ, 0, gray(terrain.islandMask(), 0.0, 1.0));
                coastlineCurvatureRaster.setSample(
                        pixelX, pixelZ, 0, gray(terrain.coastlineCurvature(), -1.0, 1.0));
                erosionRaster.setSample(pixelX, pixelZ, 0, gray(terrain.erosion(), 0.0, 1.0));
                riverRaster.setSample(pixelX, pixelZ, 0, gray(terrain.riverMask(), 0.0, 1.0));
                coastTypes.setRGB(pixelX, pixelZ, coastColor(terrain.coastType()).getRGB());
                // Unlike the other layers, this one also needs the block coordinates, because
                // underwater sandy beaches read coastal sediment noise at that position.
                coastMaterials.setRGB(pixelX, pixelZ, coastMaterialColor(terrain, x, z).getRGB());
                mountainRaster.setSample(pixelX, pixelZ, 0, gray(terrain.mountainMask(), 0.0, 1.0));
                mountainRegionRaster.setSample(pixelX, pixelZ, 0, gray(terrain.mountainRegionMask(), 0.0, 1.0));
                ridgeRaster.setSample(pixelX, pixelZ, 0, gray(terrain.ridgeField(), 0.0, 1.0));
                valleyRaster.setSample(pixelX, pixelZ, 0, gray(terrain.mountainValleyField(), 0.0, 1.0));
                peakRaster.setSample(
                        pixelX, pixelZ, 0, gray(terrain.mountainPeakField(), 0.0, 1.0));
                blendRaster.setSample(pixelX, pixelZ, 0, gray(terrain.biomeBlend(), 0.0, 1.0));
            }
        }
        // The outer one-pixel border is skipped because it lacks a neighbour on one side; those
        // pixels keep the image's initial value of 0 and show black.
        for (int pixelZ = 1; pixelZ < IMAGE_SIZE - 1; pixelZ++) {
            for (int pixelX = 1; pixelX < IMAGE_SIZE - 1; pixelX++) {
                double center = sampledHeights[pixelZ * IMAGE_SIZE + pixelX];
                var east = sampledHeights[pixelZ * IMAGE_SIZE + pixelX + 1];
                var west = sampledHeights[pixelZ * IMAGE_SIZE + pixelX - 1];
                var south = sampledHeights[(pixelZ + 1) * IMAGE_SIZE + pixelX];
                var north = sampledHeights[(pixelZ - 1) * IMAGE_SIZE + pixelX];
                // Central differences span two pixels, which is 8 blocks, hence the division by 8
                // below to get height change per block.
                var horizontal = Math.abs(east - west);
                var vertical = Math.abs(south - north);
                // Takes the steeper of the two axis differences rather than the gradient length.
                // East 80 and west 68 give 12 / 8 = 1.5, which is the top of the gray range and
                // becomes 255; anything steeper is also white.
                var slope = Math.max(horizontal, vertical) / 8.0;
                slopeRaster.setSample(pixelX, pixelZ, 0, gray(slope, 0.0, 1.5));
            }
        }

        // Drawn after the shading loop so the markers sit on top of the finished overview, and
        // before it is written to disk.
        drawLabels(overview);
        ImageIO.write(heightmap, "png", output.resolve("tellenex-island-heightmap-16bit.png").toFile());
        ImageIO.write(biomes, "png", output.resolve("tellenex-island-regions.png").toFile());
        ImageIO.write(overview, "png", output.resolve("tellenex-island-overview.png").toFile());
        ImageIO.write(continentalness, "png",
                output.resolve("tellenex-island-continentalness.png").toFile());
        ImageIO.write(rawContinentalness, "png",
                output.resolve("tellenex-island-continentalness-raw.png").toFile());
        ImageIO.write(warpedContinentalness, "png",
                output.resolve("tellenex-island-continentalness-warped.png").toFile());
        ImageIO.write(islandMask, "png", output.resolve("tellenex-island-mask.png").toFile());
        ImageIO.write(coastlineCurvature, "png",
                output.resolve("tellenex-island-coastline-curvature.png").toFile());
        ImageIO.write(erosion, "png", output.resolve("tellenex-island-erosion.png").toFile());
        ImageIO.write(riverMask, "png", output.resolve("tellenex-island-river-mask.png").toFile());
        ImageIO.write(
                coastTypes, "png", output.resolve("tellenex-island-coast-types.png").toFile());
        ImageIO.write(
                coastMaterials, "png", output.resolve("tellenex-island-coast-materials.png").toFile());
        ImageIO.write(mountainMask, "png",
                output.resolve("tellenex-island-mountain-mask.png").toFile());
        ImageIO.write(mountainRegion, "png",
                output.resolve("tellenex-island-mountain-region.png").toFile());
        ImageIO.write(ridgeField, "png",
                output.resolve("tellenex-island-ridge-field.png").toFile());
        ImageIO.write(valleyField, "png",
                output.resolve("tellenex-island-mountain-valley-field.png").toFile());
        ImageIO.write(peakField, "png",
                output.resolve("tellenex-island-peak-field.png").toFile());
        ImageIO.write(slopeMap, "png",
                output.resolve("tellenex-island-slope.png").toFile());
        ImageIO.write(biomeBlend, "png",
                output.resolve("tellenex-island-biome-blend.png").toFile());
        // Both text files are written as UTF-8, which the Cyrillic text in the guide requires.
        Files.writeString(output.resolve("generation.json"), metadata(), StandardCharsets.UTF_8);
        Files.writeString(output.resolve("README.md"), instructions(), StandardCharsets.UTF_8);
        System.out.println("Generated Tellenex island maps in " + output.toAbsolutePath());
    }

    /**
     * Paints named markers onto the overview at fixed world block coordinates; the Graphics2D is
     * disposed in finally so it is released even if drawing throws.
     */
    private static void drawLabels(BufferedImage overview) {
        var graphics = overview.createGraphics();
        try {
            graphics.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
            // Coordinates are world blocks, not pixels; label converts them with the inverse of
            // the sampling formula.
            label(graphics, "Горы", -1_120, -520, Color.WHITE);
            label(graphics, "Зимняя зона", -950, -720, Color.WHITE);
            label(graphics, "Озеро", 245, -245, Color.WHITE);
            label(graphics, "Пустыня", 1_090, -560, Color.BLACK);
            label(graphics, "Сакура", -300, 420, Color.BLACK);
            label(graphics, "Болото", 1_260, 610, Color.WHITE);
            // The start marker follows IslandLayout's constants, while the other positions are
            // literals that must be kept in step with the layout by hand.
            label(graphics, "Старт", IslandLayout.START_X, IslandLayout.START_Z, Color.RED);
            label(graphics, "Удалённый остров", 2_680, -420, Color.WHITE);
        } finally {
            graphics.dispose();
        }
    }

    private static void label(Graphics2D graphics, String text, int x, int z, Color color) {
        // Inverse of WORLD_MIN + pixel * 4. For example, x = -1120 gives (-1120 + 6144) / 4 =
        // 1256. floorDiv rounds toward negative infinity, so only coordinates below WORLD_MIN
        // would differ from plain division.
        int pixelX = Math.floorDiv(x - WORLD_MIN, BLOCKS_PER_PIXEL);
        int pixelZ = Math.floorDiv(z - WORLD_MIN, BLOCKS_PER_PIXEL);
        graphics.setColor(new Color(0, 0, 0, 150));
        // A 10-pixel translucent dot centred on the point, with the text offset 8 pixels right and
        // up so it does not cover the dot.
        graphics.fillOval(pixelX - 5, pixelZ - 5, 10, 10);
        graphics.setColor(color);
        graphics.drawString(text, pixelX + 8, pixelZ - 8);
    }

    /**
     * Multiplies each channel and clamps to 0–255, because multipliers above 1 can overflow; for
     * example, 235 * 1.07 = 251.45 rounds to 251, but 240 * 1.07 = 256.8 is clamped to 255.
     */
    private static Color shade(Color color, double multiplier) {
        return new Color(
                Math.clamp((int) Math.round(color.getRed() * multiplier), 0, 255),
                Math.clamp((int) Math.round(color.getGreen() * multiplier), 0, 255),
                Math.clamp((int) Math.round(color.getBlue() * multiplier), 0, 255));
    }

    /**
     * Allocates an 8-bit debug layer of the full map size; every sample starts at 0 until written.
     */
    private static BufferedImage grayImage() {
        return new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_BYTE_GRAY);
    }

    /**
     * Linear rescale of [min, max] to 0–255 with clamping. For example, erosion 0.25 in [0, 1]
     * gives 63.75, which rounds to 64, and a value of 1.3 is clamped to 255.
     */
    private static int gray(double value, double min, double max) {
        var normalized = Math.clamp((value - min) / (max - min), 0.0, 1.0);
        return (int) Math.round(normalized * 255.0);
    }

    /**
     * A switch expression over an enum without a default must cover every constant, so adding an
     * IslandRegion value stops compilation here until it is given a colour.
     */
    private static Color color(IslandRegion region) {
        return switch (region) {
            case DEEP_OCEAN -> new Color(22, 55, 112);
            case OCEAN -> new Color(38, 94, 156);
            case BEACH -> new Color(224, 211, 150);
            case RIVER -> new Color(54, 130, 190);
            case LAKE -> new Color(42, 116, 180);
            case PLAINS -> new Color(126, 177, 91);
            case FLOWER_VALLEY -> new Color(188, 126, 204);
            case OAK_FOREST -> new Color(54, 116, 56);
            case BIRCH_FOREST -> new Color(102, 151, 85);
            case CHERRY_GROVE -> new Color(235, 151, 183);
            case DESERT -> new Color(221, 188, 104);
            case SWAMP -> new Color(66, 91, 67);
            case WINTER -> new Color(205, 222, 224);
            case MOUNTAINS -> new Color(110, 109, 103);
            case JAGGED_PEAKS -> new Color(225, 231, 235);
            case WHITE_ISLAND -> new Color(239, 241, 235);
            case MUSHROOM_ISLAND -> new Color(151, 83, 128);
            case PALE_ISLAND -> new Color(105, 116, 104);
            case CHERRY_ARCHIPELAGO -> new Color(243, 162, 194);
            case SNOW_ISLAND -> new Color(224, 239, 246);
            case DESERT_ISLAND -> new Color(231, 202, 119);
        };
    }

    /**
     * NONE is black, the same colour the material layer uses for anything that is not beach.
     */
    private static Color coastColor(CoastType coastType) {
        return switch (coastType) {
            case SANDY_BEACH -> new Color(235, 211, 132);
            case ROCKY -> new Color(112, 116, 119);
            case CLIFF -> new Color(72, 76, 81);
            case GRASSY -> new Color(108, 170, 86);
            case MARSHY -> new Color(69, 116, 82);
            case NONE -> Color.BLACK;
        };
    }

    /**
     * Colours beach pixels only. Dry beach shows its coast type's colour. Submerged rocky or cliff
     * beach and submerged marshy beach get fixed colours, and other submerged types are chosen by
     * sediment noise: below -0.58 gives one tone, above 0.58 another, and anything in between the
     * sand colour. For example, noise -0.7 gives (157, 145, 129) and 0.2 gives sand.
     */
    private static Color coastMaterialColor(IslandTerrainModel.TerrainSample terrain, int x, int z) {
        if (terrain.region() != IslandRegion.BEACH) return Color.BLACK;
        if (terrain.surfaceY() >= IslandLayout.SEA_LEVEL) return coastColor(terrain.coastType());
        return switch (terrain.coastType()) {
            case ROCKY, CLIFF -> new Color(125, 126, 124);
            case MARSHY -> new Color(151, 139, 122);
            default -> {
                double sediment = IslandTerrainModel.coastalSedimentNoise(x, z);
                if (sediment < -0.58) yield new Color(157, 145, 129);
                if (sediment > 0.58) yield new Color(126, 127, 124);
                yield new Color(225, 207, 143);
            }
        };
    }

    /**
     * Only the bounds and pixel scale are filled from constants; every other figure is a literal
     * and does not follow changes to IslandLayout. Locale.ROOT keeps %d output free of
     * locale-specific digits.
     */
    private static String metadata() {
        return String.format(Locale.ROOT, """
                {
                  "schema_version": 1,
                  "world_bounds": {"min": %d, "max": %d},
                  "blocks_per_pixel": %d,
                  "mainland_diameter": 4000,
                  "sea_level": 63,
                  "dimension": {"min_y": -64, "height": 608, "maximum_player_build_y": 532},
                  "start": {"x": -240, "z": 820},
                  "guaranteed_slime_chunk": {"chunk_x": 72, "chunk_z": 47},
                  "landmarks": {
                    "mountain_chain": {"x": -1120, "z": -520},
                    "inland_lake": {"x": 245, "z": -245},
                    "desert": {"x": 1090, "z": -560},
                    "cherry_grove": {"x": -300, "z": 420},
                    "swamp_delta": {"x": 1260, "z": 610},
                    "white_island": {"x": 3608, "z": -904, "diameter": 100},
                    "mushroom_island": {"x": -3700, "z": 900, "diameter": 200},
                    "pale_island": {"x": 0, "z": -5700, "diameter": 500},
                    "cherry_archipelago": {"x": 4100, "z": 3200, "diameter": 300},
                    "snow_island": {"x": -4300, "z": -2700, "diameter": 400},
                    "desert_island": {"x": 1300, "z": 4500, "diameter": 300}
                  }
                }
                """, WORLD_MIN, WORLD_MAX, BLOCKS_PER_PIXEL);
    }

    /**
     * A fixed guide with no placeholders, so its file list and figures, such as 12288 = 3072 * 4
     * blocks, must be edited by hand when the layers or constants change.
     */
    private static String instructions() {
        return """
                # Схема острова Tellenex

                Файлы построены тем же `IslandLayout`, который использует встроенный генератор мода.

                - `tellenex-island-overview.png` — карта для визуальной проверки и планирования.
                - `tellenex-island-regions.png` — точная цветовая карта регионов.
                - `tellenex-island-heightmap-16bit.png` — 16-битная карта высот для WorldPainter.
                - `tellenex-island-continentalness.png`, `tellenex-island-erosion.png` — базовые слои noise.
                - `tellenex-island-continentalness-raw.png` — исходное низкочастотное поле суши.
                - `tellenex-island-continentalness-warped.png` — поле после domain warp.
                - `tellenex-island-mask.png` — окончательная форма суши с полуостровами и бухтами.
                - `tellenex-island-coastline-curvature.png` — локальная кривизна береговой линии.
                - `tellenex-island-river-mask.png`, `tellenex-island-mountain-mask.png` — поля рек и гор.
                - `tellenex-island-coast-types.png` — маска единого песчаного побережья.
                - `tellenex-island-coast-materials.png` — фактическая песчаная полоса берега.
                - `tellenex-island-mountain-region.png` — широкая область гор без финальной высоты.
                - `tellenex-island-ridge-field.png`, `tellenex-island-mountain-valley-field.png` — хребты и долины.
                - `tellenex-island-peak-field.png`, `tellenex-island-slope.png` — локальные вершины и уклон.
                - `tellenex-island-biome-blend.png` — ширина переходных зон биомов.
                - `generation.json` — размеры, высота, старт и административные ориентиры.

                Один пиксель равен четырём блокам. Карта охватывает квадрат 12288×12288 блоков,
                главная суша имеет диаметр около 4000 блоков. При импорте в WorldPainter установите
                масштаб 400%, минимальную высоту -64, высоту измерения 608 и уровень воды 63.
                Максимальная физическая высота измерения — Y=543; мод запрещает игрокам размещать
                блоки выше Y=532.
                """;
    }
}
