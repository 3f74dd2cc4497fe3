/*
 * Turns an earthquake intensity from 0 to 1 into crack timing and size values, and produces crack
 * shapes as block offsets from a start point. Generation uses a Random seeded from the caller, so
 * the same seed and intensity always give the same offsets. The path is a random walk of unit
 * steps whose heading drifts more at higher intensity. Surface and underground cracks share the
 * walk but differ in length, depth and how often they widen.
 */
package dev.tellenex.disasters;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class EarthquakeCrackModel {
    private EarthquakeCrackModel() {
    }

    /**
     * Examples: intensity 0 gives 240 ticks between cracks, 0.5 gives 180, and 1 gives 120.
     */
    public static int crackIntervalTicks(double intensity) {
        validateIntensity(intensity);
        return (int) Math.round(240.0 - 120.0 * intensity);
    }

    /**
     * Examples: intensity 0.5 gives 6 + 7 = 13 steps, and intensity 1 gives 20.
     */
    public static int crackLength(double intensity) {
        validateIntensity(intensity);
        return 6 + (int) Math.round(14.0 * intensity);
    }

    public static int maximumDepth(double intensity) {
        validateIntensity(intensity);
        // floor makes this 1 below intensity 0.5, 2 from 0.5 to just under 1, and 3 only at 1.
        return 1 + (int) Math.floor(2.0 * intensity);
    }

    public static int undergroundCrackLength(double intensity) {
        validateIntensity(intensity);
        // Ranges from 16 to 40 steps; intensity 0.5 gives 28.
        return 16 + (int) Math.round(24.0 * intensity);
    }

    public static int undergroundMaximumDepth(double intensity) {
        validateIntensity(intensity);
        // Ranges from 3 to 6, and 6 only at intensity 1, which is the largest depth CrackOffset
        // accepts.
        return 3 + (int) Math.floor(3.0 * intensity);
    }

    public static int cracksPerWave(double intensity) {
        validateIntensity(intensity);
        // Strong quakes at 0.82 and above produce two cracks per wave.
        return intensity >= 0.82 ? 2 : 1;
    }

    public static List<CrackOffset> generate(long seed, double intensity) {
        return generate(seed, intensity, false);
    }

    public static List<CrackOffset> generateUnderground(long seed, double intensity) {
        return generate(seed, intensity, true);
    }

    private static List<CrackOffset> generate(long seed, double intensity, boolean underground) {
        validateIntensity(intensity);
        Random random = new Random(seed);
        int length = underground
                ? undergroundCrackLength(intensity)
                : crackLength(intensity);
        int maximumDepth = underground
                ? undergroundMaximumDepth(intensity)
                : maximumDepth(intensity);
        // The starting heading is random in the full circle, and every step moves one block along
        // it.
        double angle = random.nextDouble() * Math.PI * 2.0;
        double x = 0.0;
        double z = 0.0;
        Map<Long, CrackOffset> offsets = new LinkedHashMap<>();
        for (int step = 0; step < length; step++) {
            x += Math.cos(angle);
            z += Math.sin(angle);
            int blockX = (int) Math.round(x);
            int blockZ = (int) Math.round(z);
            // Gives a depth from 1 to maximumDepth inclusive for this step.
            int depth = 1 + random.nextInt(maximumDepth);
            put(offsets, blockX, blockZ, depth);
            // Underground cracks widen sideways more often than surface cracks.
            double widthChance = underground ? 0.72 : 0.28;
            // Widening starts only at intensity 0.55; the side block is one block to the left of
            // the heading and is one level shallower, but never shallower than 1.
            if (intensity >= 0.55 && random.nextDouble() < widthChance) {
                int sideX = blockX + (int) Math.round(Math.cos(angle + Math.PI / 2.0));
                int sideZ = blockZ + (int) Math.round(Math.sin(angle + Math.PI / 2.0));
                put(offsets, sideX, sideZ, Math.max(1, depth - 1));
            }
            // Only underground cracks at intensity 0.75 and above also widen to the other side,
            // and that block is at least 2 deep.
            if (underground && intensity >= 0.75 && random.nextDouble() < 0.45) {
                int sideX = blockX + (int) Math.round(Math.cos(angle - Math.PI / 2.0));
                int sideZ = blockZ + (int) Math.round(Math.sin(angle - Math.PI / 2.0));
                put(offsets, sideX, sideZ, Math.max(2, depth - 1));
            }
            // The heading turns by at most half of (0.45 + 0.35 × intensity) either way per step,
            // for example up to ±0.4 radians at intensity 1.
            angle += (random.nextDouble() - 0.5) * (0.45 + intensity * 0.35);
        }
        // Offsets keep the order in which each cell was first reached, and the returned list
        // cannot be modified.
        return List.copyOf(offsets.values());
    }

    private static void put(Map<Long, CrackOffset> offsets, int x, int z, int depth) {
        // Puts x in the high 32 bits and z in the low 32 bits, so each (x, z) cell gets its own
        // key and revisited cells merge.
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        // When a cell is visited again, the deeper offset is kept.
        offsets.merge(key, new CrackOffset(x, z, depth),
                (left, right) -> left.depth() >= right.depth() ? left : right);
    }

    private static void validateIntensity(double intensity) {
        if (!Double.isFinite(intensity) || intensity < 0.0 || intensity > 1.0) {
            throw new IllegalArgumentException("Earthquake intensity must be between zero and one");
        }
    }

    public record CrackOffset(int x, int z, int depth) {
        /**
         * Limits depth to 1 through 6; the largest depth the model generates is 6, at underground
         * intensity 1.
         */
        public CrackOffset {
            if (depth < 1 || depth > 6) {
                throw new IllegalArgumentException("Crack depth must be between one and six");
            }
        }
    }
}
