/*
 * Checks the climate formulas against hand-worked numbers on the default config: the body target
 * from perceived temperature, perceived temperature from exposure, the per-step body change, the
 * sun and warm-climate adjustments, snow layer targets, heat stages and the collapse counter.
 * Every call takes plain numbers and the config record, so no world is involved.
 */
package dev.tellenex.climate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.core.TellenexConfig;

import org.junit.jupiter.api.Test;

/** The climate rules the player jobs rest on: body temperature targets, snow layer targets and heat collapse. */
class ClimateRulesTest {
    private static final TellenexConfig.Climate CONFIG = TellenexConfig.defaults().climate();

    @Test
    void theBodyTargetFollowsAQuarterOfThePerceivedGapWithinTheBodyLimits() {
        // The four values fit 37 plus a quarter of (perceived - 20), held to 28..39: 0 gives 32,
        // -40 gives 22 and is held at 28, and 60 gives 42 and is held at 39.
        assertEquals(37.0, PlayerThermalModel.targetBodyCelsius(20.0, CONFIG), 1e-9);
        assertEquals(32.0, PlayerThermalModel.targetBodyCelsius(0.0, CONFIG), 1e-9);
        assertEquals(28.0, PlayerThermalModel.targetBodyCelsius(-40.0, CONFIG), 1e-9);
        assertEquals(39.0, PlayerThermalModel.targetBodyCelsius(60.0, CONFIG), 1e-9);
        // Exposed at -10: wind chill 1.5 and wetness 4 lower it; shelter adds 3 and stops the wind.
        assertEquals(-15.5, PlayerThermalModel.exposedPerceivedCelsius(-10.0, 0.0, 0.0, false, true, CONFIG), 1e-9);
        // The expected sum spells out each term: the arguments 1.0 and 15.0 add on directly,
        // shelter adds 3, and neither wind nor wetness applies.
        assertEquals(1.0 + 3.0 + 15.0 - 10.0, PlayerThermalModel.exposedPerceivedCelsius(-10.0, 1.0, 15.0, true, false, CONFIG), 1e-9);
        // A wet body closes the gap faster than a dry one.
        assertEquals(37.0 - 0.15, PlayerThermalModel.nextBodyCelsius(37.0, 32.0, false, CONFIG), 1e-9);
        assertEquals(37.0 - 0.4, PlayerThermalModel.nextBodyCelsius(37.0, 32.0, true, CONFIG), 1e-9);
    }

    @Test
    void sunAloneRaisesTheTargetAboveNormalAndCoolingInAWarmClimateStopsAtNormal() {
        // With the sun flag the 39 target stands above the normal 37; without it the target is cut
        // back to 37.
        assertEquals(39.0, HeatExposureModel.sunAdjustedTargetBodyCelsius(39.0, 37.0, true), 1e-9);
        assertEquals(37.0, HeatExposureModel.sunAdjustedTargetBodyCelsius(39.0, 37.0, false), 1e-9);
        // Day ends at 12000: 11999 counts while 12000 and a negative clock do not, and the third
        // flag set to true rules sunlight out even at 6000.
        assertTrue(HeatExposureModel.isDirectSunlight(11_999L, true, false));
        assertFalse(HeatExposureModel.isDirectSunlight(12_000L, true, false));
        assertFalse(HeatExposureModel.isDirectSunlight(-1_000L, true, false));
        assertFalse(HeatExposureModel.isDirectSunlight(6_000L, true, true));
        // In a 30 degree climate a cooling target of 30 is raised to the normal 37; at -5 the
        // target stays at 30.
        assertEquals(37.0, HeatExposureModel.limitCoolingToNormalInWarmClimate(30.0, 37.0, 30.0, 42.0), 1e-9);
        assertEquals(30.0, HeatExposureModel.limitCoolingToNormalInWarmClimate(30.0, 37.0, -5.0, 42.0), 1e-9);
    }

    @Test
    void snowLayersStartAtMinusFiveAndAddOneEveryThreeDegreesUpToTwoBlocks() {
        // A snowy biome gets its first layer at 0 and none at 0.1; elsewhere the first comes at -5
        // and each further 3 degrees adds one (-11.5 gives 1 + 2 = 3), up to 16 layers, two full
        // blocks.
        assertEquals(0, layers(0.1, true));
        assertEquals(1, layers(0.0, true));
        assertEquals(0, layers(-4.9, false));
        assertEquals(1, layers(-5.0, false));
        assertEquals(2, layers(-8.0, false));
        assertEquals(3, layers(-11.5, false));
        assertEquals(16, layers(-50.0, false));
        assertEquals(16, layers(-90.0, true));
    }

    @Test
    void severeHeatBuildsTowardACollapseThresholdFixedPerPlayerAndDrainsTwiceAsFast() {
        // Stage 3 begins at 38.6 and stage 1 at 37.5.
        assertEquals(3, HeatExposureModel.stage(38.6));
        assertEquals(2, HeatExposureModel.stage(38.59));
        assertEquals(1, HeatExposureModel.stage(37.5));
        assertEquals(0, HeatExposureModel.stage(37.49));
        // Stage 3 adds the step (100 to 120) up to the cap; stage 2 takes off twice the step (100
        // to 60), stage 0 drains to a floor of 0, and a negative count is rejected.
        assertEquals(120, HeatCollapseModel.nextSevereHeatTicks(100, 3, 20));
        assertEquals(HeatCollapseModel.MAXIMUM_COLLAPSE_TICKS, HeatCollapseModel.nextSevereHeatTicks(5990, 3, 20));
        assertEquals(60, HeatCollapseModel.nextSevereHeatTicks(100, 2, 20));
        assertEquals(0, HeatCollapseModel.nextSevereHeatTicks(30, 0, 20));
        assertThrows(IllegalArgumentException.class, () -> HeatCollapseModel.nextSevereHeatTicks(-1, 3, 20));
        // The threshold depends on the long passed in: 0 gives 4800, while 1200 and -1 both give
        // 6000.
        assertEquals(4800, HeatCollapseModel.collapseThresholdTicks(0L));
        assertEquals(6000, HeatCollapseModel.collapseThresholdTicks(1200L));
        assertEquals(6000, HeatCollapseModel.collapseThresholdTicks(-1L));
        // Recovery needs the body strictly below 38.0.
        assertTrue(HeatCollapseModel.shouldRecover(37.99));
        assertFalse(HeatCollapseModel.shouldRecover(38.0));
    }

    /**
     * Feeds the config's snow start, step, maximum and melt values, so only temperature and biome
     * vary between cases.
     */
    private static int layers(double ambientCelsius, boolean snowyBiome) {
        return TemperatureModel.targetSnowLayers(ambientCelsius, snowyBiome, CONFIG.globalSnowStartCelsius(),
                CONFIG.snowLayerStepCelsius(), CONFIG.maximumSnowLayers(), CONFIG.snowMeltCelsius());
    }
}
