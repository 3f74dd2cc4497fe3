// Stand-in for Minecraft's ParticleTypes: the particle kinds the mod names.
package net.minecraft.core.particles;

/**
 * None of these is registered here, unlike Minecraft, which adds each one to the particle type
 * registry; the name passed in is only what toString returns.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ASH = new SimpleParticleType("minecraft:ash");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType("minecraft:campfire_cosy_smoke");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("minecraft:cloud");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("minecraft:electric_spark");
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("minecraft:enchant");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("minecraft:end_rod");
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("minecraft:explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("minecraft:explosion_emitter");
    public static final SimpleParticleType FLAME = new SimpleParticleType("minecraft:flame");
    public static final SimpleParticleType GUST_EMITTER_LARGE = new SimpleParticleType("minecraft:gust_emitter_large");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("minecraft:large_smoke");
    public static final SimpleParticleType LAVA = new SimpleParticleType("minecraft:lava");
    public static final SimpleParticleType POOF = new SimpleParticleType("minecraft:poof");
    public static final SimpleParticleType PORTAL = new SimpleParticleType("minecraft:portal");
    public static final SimpleParticleType RAIN = new SimpleParticleType("minecraft:rain");
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("minecraft:reverse_portal");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("minecraft:small_flame");
    public static final SimpleParticleType SMALL_GUST = new SimpleParticleType("minecraft:small_gust");
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("minecraft:snowflake");
    public static final SimpleParticleType SOUL = new SimpleParticleType("minecraft:soul");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("minecraft:splash");
    public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType("minecraft:white_smoke");
    public static final ParticleType<BlockParticleOption> FALLING_DUST = new ParticleType<>("minecraft:falling_dust");
    public static final ParticleType<ColorParticleOption> FLASH = new ParticleType<>("minecraft:flash");

    private ParticleTypes() {
    }
}
