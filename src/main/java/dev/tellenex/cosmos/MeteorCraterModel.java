/*
 * Decides from a seed which blocks around an impact point a meteor crater removes. shouldCarve
 * shapes an irregular bowl with a per-sector rim and depth that falls toward the rim, and
 * horizontalExtent bounds how far out callers test.
 */
package dev.tellenex.cosmos;

public final class MeteorCraterModel {
    private MeteorCraterModel() {
    }

    public static int horizontalExtent(int radius) {
        validateRadius(radius);
        // Example: radius 5 gives 6 and radius 1 gives 2, which covers scattered rim blocks out to
        // 1.2 radii.
        return Math.max(radius, (int) Math.ceil(radius * 1.2));
    }

    public static boolean shouldCarve(
        int offsetX,
        int offsetY,
        int offsetZ,
        int radius,
        long seed
    ) {
        validateRadius(radius);
        if (offsetY > 1 || offsetY < -radius) {
            return false;
        }
        if (offsetX == 0 && offsetZ == 0) {
            return true;
        }

        // The bowl centre is nudged by less than 0.35 blocks on each axis, fixed per seed.
        double centerX = (noise(seed ^ 0x41a7c36d5e2b19f1L, 0, 0) - 0.5) * 0.7;
        double centerZ = (noise(seed ^ 0x7e19b4d2c53a086fL, 0, 0) - 0.5) * 0.7;
        double shiftedX = offsetX - centerX;
        double shiftedZ = offsetZ - centerZ;
        double distance = Math.sqrt(shiftedX * shiftedX + shiftedZ * shiftedZ);
        double angle = Math.atan2(shiftedZ, shiftedX) + Math.PI;
        // atan2 plus pi lies in 0 to 2 pi, and the clamp keeps exactly 2 pi in sector 15.
        int sector = Math.clamp((int) Math.floor(angle / (Math.PI * 2.0) * 16.0), 0, 15);
        double edgeRadius = radius * (0.72 + noise(seed ^ 0x19d4f06a8c73b251L, sector, 0) * 0.38);
        if (distance > edgeRadius) {
            // Beyond the rim, only the surface layer within 1.2 radii is removed, for about 13
            // percent of columns.
            return offsetY == 0
                && distance <= radius * 1.20
                && noise(seed ^ 0x6c28a15fd943b70eL, offsetX, offsetZ) < 0.13;
        }

        double radialProgress = distance / Math.max(0.25, edgeRadius);
        double depthNoise = 0.78 + noise(seed ^ 0x32b98c1475e06adfL, offsetX, offsetZ) * 0.36;
        // Depth is at least 1; near the centre with radius 5 it approaches 5 times a noise factor
        // between 0.78 and 1.14.
        double depth = Math.max(1.0, radius * (1.0 - Math.pow(radialProgress, 1.55)) * depthNoise);
        int minimumY = -(int) Math.ceil(depth);
        // About 28 percent of inner columns also lose the block one above the surface.
        int topY = noise(seed ^ 0x54e2d70b1ca9683fL, offsetX, offsetZ) > 0.72 ? 1 : 0;
        return offsetY <= topY && offsetY >= minimumY;
    }

    private static double noise(long seed, int x, int z) {
        return (hash(seed, x, z) >>> 11) * 0x1.0p-53;
    }

    /** A deterministic hash of seed and column. */
    static long hash(long seed, int x, int z) {
        long value = seed
            ^ x * 0x9e3779b97f4a7c15L
            ^ z * 0xc2b2ae3d27d4eb4fL;
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        value ^= value >>> 31;
        return value;
    }

    private static void validateRadius(int radius) {
        if (radius < 1) {
            throw new IllegalArgumentException("Meteor crater radius must be positive");
        }
    }
}
