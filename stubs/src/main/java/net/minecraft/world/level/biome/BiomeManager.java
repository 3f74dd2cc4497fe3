// Stand-in for Minecraft's BiomeManager: handed to carvers; the plain carvers never ask it for a biome.
package net.minecraft.world.level.biome;

public final class BiomeManager {
    public BiomeManager() {
    }
}
