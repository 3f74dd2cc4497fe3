// Stand-in for Minecraft's RandomState: the per-seed state of the generation steps (the plain stand-in keeps only a climate sampler).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    private RandomState() {
    }

    /** The plain stand-in builds no noise from the settings, the noise definitions or the seed. */
    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState();
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
