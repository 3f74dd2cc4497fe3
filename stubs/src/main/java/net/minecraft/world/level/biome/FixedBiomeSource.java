// Stand-in for Minecraft's FixedBiomeSource: one biome everywhere (the flat levels' source).
package net.minecraft.world.level.biome;

import java.util.stream.Stream;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;

public final class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    /** Built only in code for the flat levels; never read or written. */
    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        throw new UnsupportedOperationException("The stand-in fixed biome source has no codec");
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(biome);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biome;
    }
}
