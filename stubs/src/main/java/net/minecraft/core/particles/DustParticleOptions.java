// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle (RGB colour and scale).
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
