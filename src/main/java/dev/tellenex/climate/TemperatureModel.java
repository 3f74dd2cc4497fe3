/*
 * Fixed climate constants and pure conversions built on them: biome offsets, perceived
 * temperature, freeze tick rates, cold and heat damage intervals, and target snow depth. The snow
 * overloads fill in the constants one step at a time, so the six-argument form holds the actual
 * rule. The class keeps no state and cannot be instantiated.
 */
package dev.tellenex.climate;

public final class TemperatureModel {
    public static final double BASE_REFERENCE_CELSIUS = 20.0D;

    /**
     * Biome offsets are measured from this base value, at BIOME_SCALE_CELSIUS degrees per unit of
     * difference.
     */
    public static final double PLAINS_BIOME_TEMPERATURE = 0.8D;
    public static final double BIOME_SCALE_CELSIUS = 10.0D;

    public static final double LEATHER_HELMET_WARMTH = 1.5D;
    public static final double LEATHER_CHESTPLATE_WARMTH = 4.0D;
    public static final double LEATHER_LEGGINGS_WARMTH = 3.0D;
    public static final double LEATHER_BOOTS_WARMTH = 1.5D;
    public static final double ARMOR_HELMET_WARMTH = 0.75D;
    public static final double ARMOR_CHESTPLATE_WARMTH = 2.0D;
    public static final double ARMOR_LEGGINGS_WARMTH = 1.5D;
    public static final double ARMOR_BOOTS_WARMTH = 0.75D;

    public static final double CAMPFIRE_WARMTH = 15.0D;
    public static final double SOUL_CAMPFIRE_WARMTH = 8.0D;
    public static final double LIT_FURNACE_WARMTH = 10.0D;
    public static final double FIRE_WARMTH = 10.0D;
    public static final double SOUL_FIRE_WARMTH = 6.0D;
    public static final double LAVA_WARMTH = 30.0D;
    public static final double MAGMA_WARMTH = 4.0D;
    public static final double TORCH_WARMTH = 2.0D;
    public static final double SOUL_TORCH_WARMTH = 1.0D;
    public static final double TORCH_MINIMUM_AMBIENT_CELSIUS = -5.0D;

    // Cold damage starts at and below this perceived temperature.
    public static final double COLD_DAMAGE_START_CELSIUS = -3.0D;

    // At this perceived temperature, cold damage reaches maximum frequency.
    public static final double COLD_DAMAGE_MAXIMUM_CELSIUS = -40.0D;

    // Damage interval at COLD_DAMAGE_START_CELSIUS (in ticks). Default: 30 seconds.
    public static final int COLD_DAMAGE_SLOWEST_INTERVAL_TICKS = 600;

    // Damage interval at COLD_DAMAGE_MAXIMUM_CELSIUS (in ticks). Default: twice per second.
    public static final int COLD_DAMAGE_FASTEST_INTERVAL_TICKS = 10;

    // Weather-driven snow starts at this ambient temperature in every biome.
    // Between this and the melt temperature, only snowy biomes keep a single layer.
    public static final double GLOBAL_SNOW_START_CELSIUS = -5.0D;

    // Lower ambient temperatures add one ordinary snow layer every 3 degrees.
    public static final double SNOW_LAYER_STEP_CELSIUS = 3.0D;

    // Ordinary snow layers per full snow block; the layer cap is twice this value.
    public static final int MAXIMUM_SNOW_LAYERS = 8;

    // Maximum snow depth in full snow blocks.
    public static final int MAXIMUM_SNOW_BLOCK_DEPTH = 2;

    // Existing snow melts above this ambient temperature.
    public static final double SNOW_MELT_CELSIUS = 0.0D;

    // Heat damage starts at this core temperature.
    public static final double HEAT_DAMAGE_START_BODY_CELSIUS = 38.0D;

    // At this core temperature, heat damage reaches maximum frequency.
    public static final double HEAT_DAMAGE_MAXIMUM_BODY_CELSIUS = 39.0D;

    // Damage interval at HEAT_DAMAGE_START_BODY_CELSIUS (in ticks). Default: 10 seconds.
    public static final int HEAT_DAMAGE_SLOWEST_INTERVAL_TICKS = 200;

    // Damage interval at HEAT_DAMAGE_MAXIMUM_BODY_CELSIUS (in ticks). Default: once per second.
    public static final int HEAT_DAMAGE_FASTEST_INTERVAL_TICKS = 20;

    private TemperatureModel() {
    }

    public static double biomeAdjustmentCelsius(double biomeTemperature) {
        // Rejecting NaN and infinities keeps the clamped result a finite number.
        if (!Double.isFinite(biomeTemperature)) {
            throw new IllegalArgumentException("Biome temperature must be finite");
        }

        // For example, base temperature 0.0 gives (0 - 0.8) * 10 = -8, and 2.0 gives 12, which is
        // clamped to 8. The range is asymmetric: -12 to +8.
        final double adjustment = (biomeTemperature - PLAINS_BIOME_TEMPERATURE) * BIOME_SCALE_CELSIUS;
        return Math.clamp(adjustment, -12.0D, 8.0D);
    }

    public static double perceivedCelsius(
            double ambientCelsius,
            double armorWarmthCelsius,
            double campfireWarmthCelsius) {
        return ambientCelsius + armorWarmthCelsius + campfireWarmthCelsius;
    }

    public static int freezeTicksAddedPerTick(double perceivedCelsius) {
        if (perceivedCelsius >= 0.0D) {
            return 0;
        }

        // One extra tick for each full 5 degrees below zero, up to three. For example, -7 gives
        // floor(1.4) = 1, so 4 ticks; -30 gives 6, capped at 3, so 6 ticks. The result below zero
        // is always 3 to 6.
        final int severity = Math.min(3, (int) Math.floor(-perceivedCelsius / 5.0D));
        return 3 + severity;
    }

    public static int freezeTicksRemovedPerTick(
            double ambientCelsius,
            double heatSourceWarmthCelsius) {
        // Natural thaw is 1 per tick at or below zero and 4 above it; any positive heat source
        // adds 4 more.
        final int naturalThaw = ambientCelsius > 0.0D ? 4 : 1;
        return heatSourceWarmthCelsius > 0.0D ? naturalThaw + 4 : naturalThaw;
    }

    public static int coldDamageIntervalTicks(double perceivedCelsius) {
        if (perceivedCelsius > COLD_DAMAGE_START_CELSIUS) {
            return Integer.MAX_VALUE;
        }

        // For example, perceived -21.5 gives severity 18.5 / 37 = 0.5, eased to 0.25; with ratio
        // 10 / 600 the interval is 600 / 60^0.25, about 215.6, which rounds to 216.
        final double severity = Math.clamp(
                (COLD_DAMAGE_START_CELSIUS - perceivedCelsius)
                        / (COLD_DAMAGE_START_CELSIUS - COLD_DAMAGE_MAXIMUM_CELSIUS),
                0.0D,
                1.0D);
        final double easedSeverity = severity * severity;

        final double ratio = (double) COLD_DAMAGE_FASTEST_INTERVAL_TICKS
                / COLD_DAMAGE_SLOWEST_INTERVAL_TICKS;
        // Severity 0 gives 600 ticks, and -40 or colder gives 10.
        return (int) Math.round(COLD_DAMAGE_SLOWEST_INTERVAL_TICKS * Math.pow(ratio, easedSeverity));
    }

    public static int heatDamageIntervalTicks(double bodyCelsius) {
        // Below 38 °C body temperature the interval is Integer.MAX_VALUE.
        if (bodyCelsius < HEAT_DAMAGE_START_BODY_CELSIUS) {
            return Integer.MAX_VALUE;
        }

        final double severity = Math.clamp(
                (bodyCelsius - HEAT_DAMAGE_START_BODY_CELSIUS)
                        / (HEAT_DAMAGE_MAXIMUM_BODY_CELSIUS - HEAT_DAMAGE_START_BODY_CELSIUS),
                0.0D,
                1.0D);
        // For example, body 38.5 gives severity 0.5, eased to 0.25; 200 * 0.1^0.25 is about 112.5,
        // which rounds to 112.
        final double easedSeverity = severity * severity;

        final double ratio = (double) HEAT_DAMAGE_FASTEST_INTERVAL_TICKS
                / HEAT_DAMAGE_SLOWEST_INTERVAL_TICKS;
        return (int) Math.round(HEAT_DAMAGE_SLOWEST_INTERVAL_TICKS * Math.pow(ratio, easedSeverity));
    }

    public static int targetSnowLayers(
            double ambientCelsius,
            boolean snowyBiome) {
        return targetSnowLayers(
                ambientCelsius,
                snowyBiome,
                GLOBAL_SNOW_START_CELSIUS,
                SNOW_LAYER_STEP_CELSIUS,
                MAXIMUM_SNOW_LAYERS);
    }

    public static int targetSnowLayers(
            double ambientCelsius,
            boolean snowyBiome,
            double globalSnowStartCelsius,
            double snowLayerStepCelsius,
            int maximumSnowLayers) {
        return targetSnowLayers(
                ambientCelsius,
                snowyBiome,
                globalSnowStartCelsius,
                snowLayerStepCelsius,
                maximumSnowLayers,
                SNOW_MELT_CELSIUS);
    }

    public static int targetSnowLayers(
            double ambientCelsius,
            boolean snowyBiome,
            double globalSnowStartCelsius,
            double snowLayerStepCelsius,
            int maximumSnowLayers,
            double snowMeltCelsius) {
        // Above the melt temperature no snow is kept; between that and the global start, only
        // snowy biomes get a single layer.
        if (ambientCelsius > snowMeltCelsius) {
            return 0;
        }
        if (ambientCelsius > globalSnowStartCelsius) {
            return snowyBiome ? 1 : 0;
        }

        // One layer at the start temperature plus one for each full step below it. With the
        // defaults, -11 gives 1 + floor(6 / 3) = 3 layers, and the cap of 16 is reached at -50.
        final int layers = 1 + (int) Math.floor(
                (globalSnowStartCelsius - ambientCelsius) / snowLayerStepCelsius);
        // The cap always multiplies by MAXIMUM_SNOW_BLOCK_DEPTH, including when a caller passes
        // its own layer count per block.
        return Math.min(maximumSnowLayers * MAXIMUM_SNOW_BLOCK_DEPTH, layers);
    }
}
