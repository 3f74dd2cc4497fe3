package dev.tellenex.climate;

public final class CoolingEffectModel {

    /**
     * 12,000 ticks is ten minutes at 20 ticks per second.
     */
    public static final int DURATION_TICKS = 12_000;

    private CoolingEffectModel() {
    }

    /**
     * Non-finite input throws. Exactly 0.0 °C is not dangerous.
     */
    public static boolean dangerousCold(double perceivedCelsius) {
        validate(perceivedCelsius);
        return perceivedCelsius < 0.0;
    }

    /**
     * Pulse interval for temperatures below zero: every second at -15 °C or colder, every two
     * seconds at -5 °C or colder, otherwise every three seconds.
     */
    public static int damageIntervalTicks(double perceivedCelsius) {
        validate(perceivedCelsius);
        if (perceivedCelsius >= 0.0) {
            throw new IllegalArgumentException(
                    "Cooling cold damage requires a temperature below zero"
            );
        }
        if (perceivedCelsius <= -15.0) {
            return 20;
        }
        return perceivedCelsius <= -5.0 ? 40 : 60;
    }

    /**
     * Damage per pulse grows with the cold; being immersed in water multiplies it by 1.5.
     */
    public static float damagePerPulse(double perceivedCelsius, boolean immersedInWater) {
        validate(perceivedCelsius);
        if (perceivedCelsius >= 0.0) {
            throw new IllegalArgumentException(
                    "Cooling cold damage requires a temperature below zero"
            );
        }
        // Thresholds are inclusive. For example, -10 °C in water gives 3 * 1.5 = 4.5.
        float damage = perceivedCelsius <= -15.0 ? 4.0F
                : perceivedCelsius <= -5.0 ? 3.0F : 2.0F;
        return immersedInWater ? damage * 1.5F : damage;
    }

    private static void validate(double perceivedCelsius) {
        if (!Double.isFinite(perceivedCelsius)) {
            throw new IllegalArgumentException("Perceived temperature must be finite");
        }
    }
}
