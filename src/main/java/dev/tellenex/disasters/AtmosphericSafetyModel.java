package dev.tellenex.disasters;

/** Explicit server-thread inventory and rate limits for long-running atmospheric work. */
public final class AtmosphericSafetyModel {
  /**
   * Per-tick budgets for server-thread block work. The safety command reports the first two.
   */
  public static final int BLOOD_RAIN_COLUMNS_PER_TICK = 128;
  public static final int BLOOD_RAIN_ROLLBACK_BLOCKS_PER_TICK = 1024;
  public static final int BLOOD_RAIN_ROLLBACK_INSPECTIONS_PER_TICK = 8192;
  public static final int BLOOD_RAIN_MAXIMUM_TRACKED_BLOCKS = 100_000;
  public static final int FLOOD_WATER_BLOCKS_PER_TICK = 2048;
  public static final int FLOOD_ROLLBACK_BLOCKS_PER_TICK = 4096;
  public static final int EARTHQUAKE_ROLLBACK_BLOCKS_PER_TICK = 1024;
  public static final int METEOR_ROLLBACK_BLOCKS_PER_TICK = 256;

  private AtmosphericSafetyModel() {}

  /** Prevents broad block work from loading or generating terrain. */
  public static boolean mayProcessChunk(boolean loaded) {
    // Work goes ahead only for chunks that are already loaded. Unloaded chunks are skipped rather
    // than loaded or generated.
    return loaded;
  }
}
