// Stand-in for Minecraft's Climate: only the sampler handed to biome sources (the plain stand-in samples no climate noise).
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    /** The climate noise of a world; the plain stand-in has none, so a sampler carries nothing. */
    public static final class Sampler {
        public Sampler() {
        }
    }
}
