// Stand-in for Minecraft's MultiNoiseBiomeSource: a biome source over a parameter list; with no climate noise every cell takes the list's first biome.
package net.minecraft.world.level.biome;

import java.util.stream.Stream;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;

public final class MultiNoiseBiomeSource extends BiomeSource {
    private final Holder<MultiNoiseBiomeSourceParameterList> parameters;

    private MultiNoiseBiomeSource(Holder<MultiNoiseBiomeSourceParameterList> parameters) {
        this.parameters = parameters;
    }

    public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> parameters) {
        return new MultiNoiseBiomeSource(parameters);
    }

    /** Built only in code from a preset; never read or written. */
    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        throw new UnsupportedOperationException("The stand-in multi-noise biome source has no codec");
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return parameters.value().biomes().stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return parameters.value().biomes().getFirst();
    }
}
