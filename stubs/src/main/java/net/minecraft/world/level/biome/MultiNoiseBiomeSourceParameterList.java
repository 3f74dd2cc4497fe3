// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterList: the biomes a multi-noise source chooses from.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

public record MultiNoiseBiomeSourceParameterList(List<Holder<Biome>> biomes) {
    public MultiNoiseBiomeSourceParameterList {
        if (biomes.isEmpty()) {
            throw new IllegalArgumentException("A biome parameter list needs at least one biome");
        }
        biomes = List.copyOf(biomes);
    }
}
