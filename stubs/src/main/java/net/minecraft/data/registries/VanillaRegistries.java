// Stand-in for Minecraft's VanillaRegistries: fills the world generation registries the stand-in serves (biomes, overworld noise settings and biome parameter list, the cherry tree), once.
package net.minecraft.data.registries;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * Unlike Minecraft's VanillaRegistries, which builds a registry lookup from bootstrap functions,
 * this class fills the shared tables in place.
 */
public final class VanillaRegistries {
    private static boolean bootstrapped;

    private VanillaRegistries() {
    }

    /** Safe to call any number of times; only the first call registers. */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        // Each biome here holds only a temperature and a precipitation flag, unlike Minecraft's,
        // which also carry downfall, colours, spawns and generation features.
        Registry<Biome> biomes = MappedRegistry.of(Registries.BIOME);
        // Plain climate classes: hot and dry, warm, mild, cool, cold (snow below 0.15) and frozen.
        biome(biomes, "ocean", 0.5F, true);
        biome(biomes, "deep_ocean", 0.5F, true);
        biome(biomes, "warm_ocean", 0.5F, true);
        biome(biomes, "lukewarm_ocean", 0.5F, true);
        biome(biomes, "cold_ocean", 0.5F, true);
        biome(biomes, "frozen_ocean", 0.0F, true);
        biome(biomes, "beach", 0.8F, true);
        biome(biomes, "snowy_beach", 0.0F, true);
        biome(biomes, "river", 0.5F, true);
        biome(biomes, "frozen_river", 0.0F, true);
        biome(biomes, "plains", 0.8F, true);
        biome(biomes, "sunflower_plains", 0.8F, true);
        biome(biomes, "meadow", 0.5F, true);
        biome(biomes, "forest", 0.7F, true);
        biome(biomes, "flower_forest", 0.7F, true);
        biome(biomes, "birch_forest", 0.6F, true);
        biome(biomes, "dark_forest", 0.7F, true);
        biome(biomes, "cherry_grove", 0.5F, true);
        biome(biomes, "desert", 2.0F, false);
        biome(biomes, "savanna", 2.0F, false);
        biome(biomes, "badlands", 2.0F, false);
        biome(biomes, "swamp", 0.8F, true);
        biome(biomes, "mangrove_swamp", 0.8F, true);
        biome(biomes, "taiga", 0.25F, true);
        biome(biomes, "snowy_taiga", -0.5F, true);
        biome(biomes, "snowy_plains", 0.0F, true);
        biome(biomes, "ice_spikes", 0.0F, true);
        biome(biomes, "grove", -0.2F, true);
        biome(biomes, "snowy_slopes", -0.3F, true);
        biome(biomes, "windswept_hills", 0.2F, true);
        biome(biomes, "stony_peaks", 1.0F, true);
        biome(biomes, "jagged_peaks", -0.7F, true);
        biome(biomes, "frozen_peaks", -0.7F, true);
        biome(biomes, "mushroom_fields", 0.9F, true);
        biome(biomes, "pale_garden", 0.7F, true);
        biome(biomes, "dripstone_caves", 0.8F, true);
        biome(biomes, "lush_caves", 0.5F, true);

        MappedRegistry.of(Registries.NOISE_SETTINGS).register(NoiseGeneratorSettings.OVERWORLD,
                new NoiseGeneratorSettings(-64, 384, 63));
        // Underground cells of the overworld all take one cave biome: there is no climate noise to choose by.
        MappedRegistry.of(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).register(MultiNoiseBiomeSourceParameterLists.OVERWORLD,
                new MultiNoiseBiomeSourceParameterList(List.of(
                        biomes.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("dripstone_caves"))))));
        // Minecraft's cherry tree is a configured tree with a branching trunk placer and a broad
        // foliage placer; here it is a plain method placing a straight trunk and a small crown.
        MappedRegistry.of(Registries.CONFIGURED_FEATURE).register(TreeFeatures.CHERRY, VanillaRegistries::placeCherryTree);
    }

    private static void biome(Registry<Biome> biomes, String name, float temperature, boolean precipitation) {
        biomes.register(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)), new Biome(temperature, precipitation));
    }

    /**
     * A plain cherry tree: a trunk of 5 to 7 logs over the origin, then a leaf crown of radius 2
     * round its top three layers and radius 1 above. Refused unless the trunk's column is air.
     */
    private static boolean placeCherryTree(WorldGenLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
                                           RandomSource random, BlockPos origin) {
        int height = 5 + random.nextInt(3);
        for (int dy = 0; dy <= height; dy++) {
            if (!level.getBlockState(origin.above(dy)).isAir()) {
                return false;
            }
        }
        for (int dy = 0; dy < height; dy++) {
            level.setBlock(origin.above(dy), Blocks.CHERRY_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (int dy = height - 3; dy <= height; dy++) {
            int radius = dy == height ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz > radius * radius + 1) {
                        continue;
                    }
                    BlockPos position = origin.offset(dx, dy, dz);
                    if (level.getBlockState(position).isAir()) {
                        BlockState leaves = Blocks.CHERRY_LEAVES.defaultBlockState()
                                .setValue(LeavesBlock.DISTANCE, Math.max(1, Math.abs(dx) + Math.abs(dz)));
                        level.setBlock(position, leaves, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        return true;
    }
}
