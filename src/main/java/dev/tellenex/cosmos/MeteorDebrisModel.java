package dev.tellenex.cosmos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Orders the columns where a piece of meteor debris may settle around its landing point. */
public final class MeteorDebrisModel {
    private MeteorDebrisModel() {
    }

    /**
     * Every column within the radius, nearest first. (0, 0) always leads. Columns at the same
     * distance are ordered by a hash of the seed and the column, so the same seed gives the same
     * order. Radius 0 gives only (0, 0).
     */
    public static List<LandingOffset> landingOffsets(int radius, long seed) {
        if (radius < 0) {
            throw new IllegalArgumentException("Meteor debris radius must not be negative");
        }
        List<LandingOffset> offsets = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z <= radius * radius) {
                    offsets.add(new LandingOffset(x, z));
                }
            }
        }
        offsets.sort(Comparator
                .comparingInt((LandingOffset offset) -> offset.x() * offset.x() + offset.z() * offset.z())
                .thenComparingLong(offset -> MeteorCraterModel.hash(seed, offset.x(), offset.z())));
        return List.copyOf(offsets);
    }

    /** A column offset from the landing point. */
    public record LandingOffset(int x, int z) {
    }
}
