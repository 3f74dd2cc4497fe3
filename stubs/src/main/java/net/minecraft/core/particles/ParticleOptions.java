// Stand-in for Minecraft's ParticleOptions: a particle kind with its settings, as asked for (never shown).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
