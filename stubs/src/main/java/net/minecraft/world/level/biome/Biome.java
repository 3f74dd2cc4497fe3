// Stand-in for Minecraft's Biome: a base temperature and whether it rains (snow where cold); referenced by registry id.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public final class Biome {
    /** Below this temperature, precipitation falls as snow. */
    private static final float SNOW_TEMPERATURE = 0.15F;

    /** A biome by its registry id, e.g. "minecraft:plains". */
    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.BIOME);

    private final float baseTemperature;
    private final boolean hasPrecipitation;

    public Biome(float baseTemperature, boolean hasPrecipitation) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    /** NONE in a dry biome, SNOW where the biome is cold, RAIN elsewhere; the position does not change it. */
    public Precipitation getPrecipitationAt(BlockPos position, int seaLevel) {
        if (!hasPrecipitation) {
            return Precipitation.NONE;
        }
        return baseTemperature < SNOW_TEMPERATURE ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
