/*
 * Static facade over IslandTerrainModel that rounds the continuous surface height to a block Y and
 * exposes region, coast type, continentalness as landness and river mask as riverStrength. It also
 * holds world-wide constants such as sea level, build limits, mainland diameter and the start
 * position. The constants are only declared here.
 */
package dev.tellenex.world;

public final class IslandLayout {
  public static final int SEA_LEVEL = 63;
  public static final int MIN_Y = -64;
  public static final int GENERATION_HEIGHT = 608;
  public static final int MAX_BUILD_Y = 532;
  public static final int MAINLAND_DIAMETER = 4000;
  public static final int START_X = -240;
  public static final int START_Z = 820;

  public static final int SLIME_CHUNK_X = 72;
  public static final int SLIME_CHUNK_Z = 47;

  private IslandLayout() {
  }

  /**
   * Each call runs a full terrain sample. surfaceHeight and region each call this again, so a
   * caller that needs both gets two samples. Math.round rounds half up: 70.5 becomes 71 and -0.5
   * becomes 0.
   */
  public static Sample sample(int blockX, int blockZ) {
    IslandTerrainModel.TerrainSample terrain = IslandTerrainModel.sample(blockX, blockZ);
    return new Sample(
        terrain.region(),
        terrain.coastType(),
        (int) Math.round(terrain.surfaceY()),
        terrain.continentalness(),
        terrain.riverMask());
  }

  /**
   * Returns the raw sample, with the surface Y left unrounded.
   */
  public static IslandTerrainModel.TerrainSample debugSample(int blockX, int blockZ) {
    return IslandTerrainModel.sample(blockX, blockZ);
  }

  public static int surfaceHeight(int blockX, int blockZ) {
    return sample(blockX, blockZ).surfaceY();
  }

  public static IslandRegion region(int blockX, int blockZ) {
    return sample(blockX, blockZ).region();
  }

  public static double slope(int blockX, int blockZ, int radius) {
    return IslandTerrainModel.slope(blockX, blockZ, radius);
  }

  public static boolean isSuitableForStructure(int blockX, int blockZ) {
    return IslandTerrainModel.isSuitableForStructure(blockX, blockZ);
  }

  public record Sample(
      IslandRegion region,
      CoastType coastType,
      int surfaceY,
      double landness,
      double riverStrength) {
  }
}
