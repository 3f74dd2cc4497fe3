package dev.tellenex.cosmos;

/// Pure content rules for the materials carried by natural meteorites.
public final class MeteoriteCompositionModel {
  /// The chance that a meteorite contains Essence.
  public static final double ESSENCE_CHANCE = 0.2D;
  private static final double METEORITE_SHARE = 0.125D;

  private MeteoriteCompositionModel() {
  }

  /// The number of meteorite blocks in a shape, always leaving at least one shell block.
  public static int meteoriteBlockCount(int totalBlocks) {
    if (totalBlocks < 2) {
      throw new IllegalArgumentException(
        "Meteorite composition requires at least two blocks");
    }
    // About one in eight blocks, clamped to leave at least one meteorite block and one shell
    // block. Shapes of 10, 14 and 21 blocks give 1, 2 and 3.
    int requested = (int) Math.round(totalBlocks * METEORITE_SHARE);
    return Math.clamp(requested, 1, totalBlocks - 1);
  }

  public static boolean containsEssence(double roll) {
    validateRoll(roll);
    return roll < ESSENCE_CHANCE;
  }

  public static ShellMaterial shellMaterial(double roll) {
    validateRoll(roll);
    // Rolls split 35% magma, 30% crying obsidian and 35% cobblestone. A roll of exactly 1.0 is
    // accepted and gives cobblestone.
    if (roll < 0.35D) {
      return ShellMaterial.MAGMA;
    }
    if (roll < 0.65D) {
      return ShellMaterial.CRYING_OBSIDIAN;
    }
    return ShellMaterial.COBBLESTONE;
  }

  private static void validateRoll(double roll) {
    if (!Double.isFinite(roll) || roll < 0.0D || roll > 1.0D) {
      throw new IllegalArgumentException(
        "Meteorite composition roll must be between zero and one");
    }
  }

  public enum ShellMaterial {
    MAGMA,
    CRYING_OBSIDIAN,
    COBBLESTONE
  }
}
