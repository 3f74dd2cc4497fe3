// Stand-in for Minecraft's NormalNoise: only the type of the noise registry's entries (the plain stand-in makes no noise).
package net.minecraft.world.level.levelgen.synth;

public final class NormalNoise {
    private NormalNoise() {
    }

    /** A noise definition; the plain stand-in registers none. */
    public record NoiseParameters() {
    }
}
