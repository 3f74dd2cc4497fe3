/*
 * Tests whether a horizontal position in a named dimension falls inside an EventArea, ignoring
 * height entirely.
 */
package dev.tellenex.events;

public final class EventAreaModel {
    private EventAreaModel() {}

    public static boolean contains(
        EventArea area,
        String dimensionId,
        double x,
        double z
    ) {
        return switch (area) {
            case EventArea.Global ignored -> true;
            case EventArea.Dimension dimension ->
                dimension.dimensionId().equals(dimensionId);
            // Treats the maximum as an inclusive whole block: with minX 0 and maxX 9, x 9.5 is
            // inside and x 10.0 is not.
            case EventArea.Region region ->
                region.dimensionId().equals(dimensionId)
                    && x >= region.minX()
                    && x < region.maxX() + 1
                    && z >= region.minZ()
                    && z < region.maxZ() + 1;
            case EventArea.Radius radius -> {
                double dx = x - radius.centerX();
                double dz = z - radius.centerZ();
                // Compares squared distances, which avoids a square root. The edge counts as
                // inside, so with center (0,0) and radius 5 the point (3,4) gives 25 <= 25.
                yield radius.dimensionId().equals(dimensionId)
                    && dx * dx + dz * dz <= radius.radius() * radius.radius();
            }
        };
    }
}
