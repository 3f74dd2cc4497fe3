package dev.tellenex.climate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * A heat source that keeps nearby water from freezing and melts nearby ice. It covers a sphere of
 * radius blocks around center, and only while the ambient temperature is above
 * disabledAtOrBelowCelsius.
 */
public record IceHeatZone(
        ServerLevel level,
        BlockPos center,
        String sourceId,
        int radius,
        double disabledAtOrBelowCelsius) {

    /**
     * The sphere includes its surface: a block exactly radius blocks away is covered.
     */
    public boolean protects(BlockPos position, double ambientCelsius) {
        return ambientCelsius > disabledAtOrBelowCelsius
                && center.distSqr(position) <= (double) radius * radius;
    }

    /**
     * True for a zone of the same kind of source in the same level whose centre lies within
     * distance blocks of this one.
     */
    public boolean overlapsSource(IceHeatZone other, int distance) {
        return level == other.level
                && sourceId.equals(other.sourceId)
                && center.distSqr(other.center) <= (double) distance * distance;
    }
}
