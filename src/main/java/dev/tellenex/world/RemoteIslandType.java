/*
 * A fixed table of remote islands, each with a centre in block X/Z coordinates and a diameter. An
 * island's id is its constant name in lower case. Lookup by id ignores case and accepts hyphens in
 * place of underscores.
 */
package dev.tellenex.world;

import java.util.Locale;
import java.util.Optional;

public enum RemoteIslandType {
    WHITE(3608, -904, 100),
    MUSHROOM(-3700, 900, 200),
    PALE(0, -5700, 500),
    CHERRY_ARCHIPELAGO(4100, 3200, 300),
    SNOW(-4300, -2700, 400),
    DESERT(1300, 4500, 300);

    private final int centerX;
    private final int centerZ;
    private final int diameter;

    RemoteIslandType(int centerX, int centerZ, int diameter) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.diameter = diameter;
    }

    public int centerX() {
        return centerX;
    }

    public int centerZ() {
        return centerZ;
    }

    public int diameter() {
        return diameter;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * "Cherry-Archipelago" becomes "cherry_archipelago" and matches CHERRY_ARCHIPELAGO. A null id
     * or an id that matches no constant gives an empty Optional rather than an exception.
     */
    public static Optional<RemoteIslandType> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        String normalized = id.toLowerCase(Locale.ROOT).replace('-', '_');
        for (RemoteIslandType type : values()) {
            if (type.id().equals(normalized)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /**
     * The straight-line distance from world origin to the island centre. For example, PALE at (0,
     * -5700) gives 5700.0.
     */
    public double distanceFromOrigin() {
        return Math.hypot(centerX, centerZ);
    }
}
