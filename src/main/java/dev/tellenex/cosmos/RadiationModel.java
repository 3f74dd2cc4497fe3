/*
 * Turns the distance to a meteorite or Essence source into a severity from 0 to 1, then into a
 * stage from 0 to 3. From the stage it gives damage and symptom intervals. Pulses and symptom
 * choice come from the game tick offset by a per-player seed, so players with different seeds
 * pulse on different ticks. No state is kept.
 */
package dev.tellenex.cosmos;

/// Pure rules for meteorite and Essence proximity exposure.
public final class RadiationModel {
  public static final int METEORITE_RADIUS_BLOCKS = 8;
  public static final int ESSENCE_RADIUS_BLOCKS = 12;
  public static final double MILD_THRESHOLD = 0.08D;
  public static final double MODERATE_THRESHOLD = 0.40D;
  public static final double SEVERE_THRESHOLD = 0.72D;

  private RadiationModel() {
  }

  /**
   * Proximity falls linearly to 0 at the radius. A meteorite 4 blocks away gives 0.72 × 0.5^0.70 ≈
   * 0.44, which is stage 2. A meteorite reaches the severe threshold only at distance 0, while
   * Essence can reach 1.
   */
  public static double sourceSeverity(double distanceSquared, Source source) {
    if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0D || source == null) {
      throw new IllegalArgumentException("Radiation source values are invalid");
    }
    double radius = source == Source.ESSENCE ? ESSENCE_RADIUS_BLOCKS : METEORITE_RADIUS_BLOCKS;
    double distance = Math.sqrt(distanceSquared);
    if (distance >= radius) {
      return 0.0D;
    }
    double proximity = 1.0D - distance / radius;
    return source == Source.ESSENCE
      ? Math.pow(proximity, 0.55D)
      : 0.72D * Math.pow(proximity, 0.70D);
  }

  /**
   * Severity under 0.08 is stage 0, which the interval and symptom methods reject, so callers must
   * check it first.
   */
  public static int stage(double severity) {
    validateSeverity(severity);
    if (severity >= SEVERE_THRESHOLD) {
      return 3;
    }
    if (severity >= MODERATE_THRESHOLD) {
      return 2;
    }
    return severity >= MILD_THRESHOLD ? 1 : 0;
  }

  public static int damageIntervalTicks(int stage) {
    return switch (stage) {
      case 1 -> 100;
      case 2 -> 60;
      case 3 -> 30;
      default -> throw new IllegalArgumentException("Radiation damage requires stage one to three");
    };
  }

  public static int symptomIntervalTicks(int stage) {
    return switch (stage) {
      case 1 -> 240;
      case 2 -> 180;
      case 3 -> 120;
      default -> throw new IllegalArgumentException("Radiation symptoms require stage one to three");
    };
  }

  public static boolean periodicPulse(long gameTick, long playerSeed, int intervalTicks) {
    if (gameTick < 0 || intervalTicks < 1) {
      throw new IllegalArgumentException("Radiation pulse values are invalid");
    }
    // floorMod keeps the result non-negative even with a negative seed. At tick 1,000 with seed 20
    // and interval 60, 1,020 mod 60 is 0, so it pulses.
    return Math.floorMod(gameTick + playerSeed, intervalTicks) == 0;
  }

  public static Symptom symptom(int stage, long gameTick, long playerSeed) {
    int interval = symptomIntervalTicks(stage);
    // Counts how many symptom intervals have passed. Stage 2 alternates weakness and nausea, and
    // stage 3 cycles nausea, blindness, weakness. At stage 3, tick plus seed of 250 gives index 2,
    // which is weakness.
    long pulseIndex = Math.floorDiv(gameTick + playerSeed, interval);
    return switch (stage) {
      case 1 -> Symptom.WEAKNESS;
      case 2 -> Math.floorMod(pulseIndex, 2L) == 0 ? Symptom.WEAKNESS : Symptom.NAUSEA;
      case 3 -> switch ((int) Math.floorMod(pulseIndex, 3L)) {
        case 0 -> Symptom.NAUSEA;
        case 1 -> Symptom.BLINDNESS;
        default -> Symptom.WEAKNESS;
      };
      default -> throw new IllegalArgumentException("Radiation symptoms require stage one to three");
    };
  }

  private static void validateSeverity(double severity) {
    if (!Double.isFinite(severity) || severity < 0.0D || severity > 1.0D) {
      throw new IllegalArgumentException("Radiation severity must be between zero and one");
    }
  }

  public enum Source {
    METEORITE,
    ESSENCE
  }

  public enum Symptom {
    WEAKNESS,
    NAUSEA,
    BLINDNESS
  }
}
