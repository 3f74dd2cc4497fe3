package dev.tellenex.client;

/**
 * Set by WeatherEffectRendererMixin for the length of one weather extraction, and read by
 * ClientLevelMixin to turn precipitation into snow meanwhile.
 */
public final class ClientSnowWeatherOverride {
    private static boolean active;
    private static boolean allBiomes;

    private ClientSnowWeatherOverride() {
    }

    /**
     * With forceAllBiomes false, only biomes that snow naturally keep their snow.
     */
    public static void begin(boolean forceAllBiomes) {
        active = true;
        allBiomes = forceAllBiomes;
    }

    public static void end() {
        active = false;
        allBiomes = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean forcesAllBiomes() {
        return active && allBiomes;
    }
}
