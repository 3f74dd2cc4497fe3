/*
 * Rules for draining water from mineshaft pieces. A piece is drained only when its center is low
 * enough and far enough below the surface. A deterministic hash of the world seed and the piece
 * bounds keeps roughly one piece in twenty-four leaking as vanilla would.
 */
package dev.tellenex.world;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class MineshaftDrainModel {
  public static final int MAXIMUM_AQUIFER_Y = 79;

  public static final int VANILLA_LEAK_SECTION_CHANCE = 24;
  private static final int MINIMUM_SURFACE_CLEARANCE = 5;

  private MineshaftDrainModel() {
  }

  /**
   * Example: center 60 under a surface at 70 drains, since 60 is at most 79 and at most 65. With a
   * surface at 64 the limit becomes 59, so it does not drain.
   */
  public static boolean shouldDrain(int centerY, int surfaceHeight) {
    return centerY <= MAXIMUM_AQUIFER_Y
        && centerY <= surfaceHeight - MINIMUM_SURFACE_CLEARANCE;
  }

  /**
   * Mixes the seed with the piece's min corner and its max X and Z (max Y is not used), then folds
   * the high bits down twice. The result is the same for a given seed and piece, and floorMod
   * keeps exactly the hashes whose remainder by 24 is zero.
   */
  public static boolean shouldPreserveVanillaLeak(long worldSeed, BoundingBox piece) {
    long mixed = worldSeed;
    mixed ^= piece.minX() * 0x9E3779B97F4A7C15L;
    mixed ^= piece.minY() * 0xC2B2AE3D27D4EB4FL;
    mixed ^= piece.minZ() * 0x165667B19E3779F9L;
    mixed ^= piece.maxX() * 0x85EBCA77C2B2AE63L;
    mixed ^= piece.maxZ() * 0x27D4EB2F165667C5L;
    mixed ^= mixed >>> 33;
    mixed *= 0xFF51AFD7ED558CCDL;
    mixed ^= mixed >>> 33;
    return Math.floorMod(mixed, VANILLA_LEAK_SECTION_CHANCE) == 0;
  }
}
