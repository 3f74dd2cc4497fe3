/*
 * Carries the inputs and results of one player's temperature update: ambient and hazard readings,
 * warmth sources, perceived and body temperature, wetness, shelter and blizzard exposure.
 * WorldTemperatureService keeps one per player, and ThermometerItem reads it.
 */
package dev.tellenex.climate;

public record PlayerTemperatureSnapshot(
        double ambientCelsius,
        double hazardAmbientCelsius,
        double hazardStrength,
        double armorWarmthCelsius,
        double heatSourceWarmthCelsius,
        String heatSourceId,
        double perceivedCelsius,
        double bodyCelsius,
        double targetBodyCelsius,
        int wetTicks,
        boolean sheltered,
        boolean underground,
        double windChillCelsius,
        double blizzardIntensity,
        double blizzardExposure,
        boolean directSunlight,
        boolean hotSand,
        long updatedAtTick) {
}
