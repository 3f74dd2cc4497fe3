/*
 * Tests the far-ocean boundary, both in play and through its models. The play test sets ocean
 * danger to 0.1, moves far from shore and reads the state the client last received. It then opens
 * a corridor to the white island, checks that the effects clear and that the island is marked as
 * discovered, and ends by closing the corridor, returning to spawn and setting danger back to 1.
 * The model tests pin the danger and fog curves and the corridor's width and length.
 */
package dev.tellenex.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.client.TellenexClient;
import dev.tellenex.network.OceanBoundaryStatePayload;
import dev.tellenex.testing.TellenexFixture;

import org.junit.jupiter.api.Test;

/** Ocean boundary: fog and danger build up far from shore; corridors protect and reveal islands. */
class OceanBoundaryTest {
    @Test
    void farFromShoreFogAndShakeBuildUpUntilACorridorProtectsTheWayAndRevealsTheIslandAtItsEnd() {
        TellenexFixture.enter("/tellenex world ocean danger 0.1", ":tp 2800 64 -702", ":wait 60");
        OceanBoundaryStatePayload out = TellenexClient.oceanBoundaryState().current().orElseThrow();
        // Fog is the danger setting times the model's fog intensity for this point's distance from
        // shore.
        assertEquals(0.1 * OceanBoundaryModel.fogIntensity(IslandTerrainModel.mainlandShoreDistance(2800, -702)), out.fog(), 1e-9);
        assertTrue(out.fog() > 0.05);
        // After 60 ticks, shake is about 0.1 × 59/60, within a tolerance worth five ticks.
        assertEquals(0.1 * 59 / 60.0, out.shake(), 0.1 * 5 / 60.0);
        assertFalse(out.sinking());

        TellenexFixture.enter("/tellenex world ocean corridor create white", "/tellenex world ocean corridor enable white", ":wait 10");
        // Ten ticks after the corridor is enabled, the client state has already returned to the
        // clear payload.
        assertEquals(OceanBoundaryStatePayload.clear(), TellenexClient.oceanBoundaryState().current().orElseThrow());
        TellenexFixture.enter(":tp 3608 66 -904", ":wait 1");
        // A single tick at this point is enough for white to appear in the player's discovered
        // islands.
        assertTrue(TellenexFixture.enter("/tellenex world ocean discovered Player").stream().anyMatch(line -> line.contains("white")));
        // Puts the shared fixture back, with the corridor off, the player at spawn and danger at
        // 1, before later tests run.
        TellenexFixture.enter("/tellenex world ocean corridor disable white", ":tp -239.5 73 820.5", "/tellenex world ocean danger 1", ":wait 10");
    }

    @Test
    void dangerBuildsFromTwentyEffectiveTicksToCertaintyAtThreeHundred() {
        // 50 ticks at danger 0.3 give 15. One tick at 0.01 still gives 1, so any positive danger
        // counts at least one tick. Danger 0 gives none, and danger 2 gives the raw 100, not 200.
        assertEquals(15, OceanAccessModel.effectiveDangerTicks(50, 0.3));
        assertEquals(1, OceanAccessModel.effectiveDangerTicks(1, 0.01));
        assertEquals(0, OceanAccessModel.effectiveDangerTicks(10, 0.0));
        assertEquals(100, OceanAccessModel.effectiveDangerTicks(100, 2.0));
        // Below 20 effective ticks the denominator is 0. From 20 it equals 301 minus the ticks:
        // 281 at 20, 2 at 299 and 1 at 300, a one-in-one chance.
        assertEquals(0, OceanBoundaryModel.triggerChanceDenominator(19));
        assertEquals(281, OceanBoundaryModel.triggerChanceDenominator(20));
        assertEquals(2, OceanBoundaryModel.triggerChanceDenominator(299));
        assertEquals(1, OceanBoundaryModel.triggerChanceDenominator(300));
        // Safe water reaches 200 blocks from shore inclusive. Fog is 0 at 100 and full at 900.
        assertFalse(OceanBoundaryModel.isBeyondSafeWater(200.0));
        assertTrue(OceanBoundaryModel.isBeyondSafeWater(200.5));
        assertEquals(0.0, OceanBoundaryModel.fogIntensity(100.0), 1e-9);
        assertEquals(0.15625, OceanBoundaryModel.fogIntensity(165.0), 1e-9);
        assertEquals(1.0, OceanBoundaryModel.fogIntensity(900.0), 1e-9);
        assertEquals(new OceanBoundaryModel.Snapshot(1.0, 0.5, 0.0, false), OceanBoundaryModel.snapshot(30, 75, false, 400.0));
        assertEquals(new OceanBoundaryModel.Snapshot(0.0, 1.0, 0.5, true), OceanBoundaryModel.snapshot(0, 75, true, 0.0));
        // Raising the second argument from 75 to 140 takes the third snapshot value from 0.5 to a
        // full 1.0.
        assertEquals(1.0, OceanBoundaryModel.snapshot(0, 140, true, 0.0).blackout(), 1e-9);
    }

    @Test
    void aCorridorRunsFortyEightBlocksEitherSideOfTheLineToTwoHundredTwentyPastTheIsland() {
        // Unit vectors along the line from the origin to the white island's centre; swapping them
        // with a sign change gives the sideways direction.
        RemoteIslandType white = RemoteIslandType.WHITE;
        double length = Math.hypot(white.centerX(), white.centerZ());
        double alongX = white.centerX() / length;
        double alongZ = white.centerZ() / length;
        // At 2000 blocks along the line, 47 blocks to the side is inside and 49 is outside, so the
        // half-width lies between them.
        assertTrue(OceanAccessModel.isInsideCorridor(white, alongX * 2000 - alongZ * 47, alongZ * 2000 + alongX * 47));
        assertFalse(OceanAccessModel.isInsideCorridor(white, alongX * 2000 - alongZ * 49, alongZ * 2000 + alongX * 49));
        // Along the line the corridor reaches 219 blocks past the island centre, but not 221.
        assertTrue(OceanAccessModel.isInsideCorridor(white, alongX * (length + 219), alongZ * (length + 219)));
        assertFalse(OceanAccessModel.isInsideCorridor(white, alongX * (length + 221), alongZ * (length + 221)));
        // Points behind the origin, on the side away from the island, are not in the corridor.
        assertFalse(OceanAccessModel.isInsideCorridor(white, -alongX * 10, -alongZ * 10));
    }
}
