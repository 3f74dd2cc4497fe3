/*
 * Converts between a flood's intensity and how many blocks of water it raises, always within 1 to
 * 16 blocks.
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventSnapshot;

public final class FloodModel {
    public static final int MINIMUM_RISE_BLOCKS = 1;
    public static final int MAXIMUM_RISE_BLOCKS = 16;

    private FloodModel() {
    }

    /**
     * Inverse of riseBlocks for valid input: 4 blocks gives 0.25, and 0.25 maps back to 4.
     */
    public static double intensityForRiseBlocks(int riseBlocks) {
        validateRiseBlocks(riseBlocks);
        return riseBlocks / (double) MAXIMUM_RISE_BLOCKS;
    }

    public static int riseBlocks(EventSnapshot event) {
        int blocks = (int) Math.round(event.intensity().value() * MAXIMUM_RISE_BLOCKS);
        // Out-of-range intensities are clamped, not rejected: 0.02 rounds to 0 and becomes 1, and
        // 1.2 rounds to 19 and becomes 16.
        return Math.clamp(blocks, MINIMUM_RISE_BLOCKS, MAXIMUM_RISE_BLOCKS);
    }

    public static void validateRiseBlocks(int riseBlocks) {
        if (riseBlocks < MINIMUM_RISE_BLOCKS || riseBlocks > MAXIMUM_RISE_BLOCKS) {
            throw new IllegalArgumentException(
                    "Flood rise must be between 1 and 16 blocks");
        }
    }
}
