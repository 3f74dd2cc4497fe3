/*
 * Describes where an event applies: everywhere, one whole dimension, an axis-aligned block
 * rectangle, or a horizontal circle in a dimension. The interface is sealed to these four records,
 * so the switch in EventAreaModel.contains covers every case without a default.
 */
package dev.tellenex.events;

import java.util.Objects;

public sealed interface EventArea
    permits EventArea.Global,
        EventArea.Dimension,
        EventArea.Region,
        EventArea.Radius {

    record Global() implements EventArea {}

    record Dimension(String dimensionId) implements EventArea {
        public Dimension {
            Objects.requireNonNull(dimensionId, "dimensionId");
        }
    }

    /**
     * Bounds are inclusive block coordinates, so a single-block region has equal minimum and
     * maximum.
     */
    record Region(
        String dimensionId,
        int minX,
        int minZ,
        int maxX,
        int maxZ
    ) implements EventArea {
        public Region {
            Objects.requireNonNull(dimensionId, "dimensionId");
            // Equal bounds pass; only a minimum greater than its maximum throws.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException(
                    "Region minimum coordinates must not exceed maximum coordinates"
                );
            }
        }
    }

    record Radius(
        String dimensionId,
        double centerX,
        double centerZ,
        double radius
    ) implements EventArea {
        public Radius {
            Objects.requireNonNull(dimensionId, "dimensionId");
            // Rejects NaN or infinite coordinates and any radius of zero or less.
            if (!Double.isFinite(centerX)
                || !Double.isFinite(centerZ)
                || !Double.isFinite(radius)
                || radius <= 0.0D) {
                throw new IllegalArgumentException(
                    "Radius area must contain finite coordinates and a positive radius"
                );
            }
        }
    }
}
