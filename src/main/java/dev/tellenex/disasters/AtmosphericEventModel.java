/*
 * Pure static maths that turns a snapshot's phase, its intensity and the game tick into effect
 * strengths. The envelope ramps up across WARNING, holds at 1 in ACTIVE, ramps down across
 * RECOVERY and is 0 otherwise. Other helpers derive storm flood and sea-danger values, lightning
 * spacing, magnetic yaw distortion and blood residue odds. They reject intensities outside [0, 1].
 */
package dev.tellenex.disasters;

import dev.tellenex.events.EventSnapshot;

import java.util.UUID;

/** Pure timing and intensity helpers for atmospheric simulations. */
public final class AtmosphericEventModel {
  public static final double STORM_FLOOD_INTENSITY_CAP = 0.20D;
  public static final double STORM_MAXIMUM_SEA_DANGER_BONUS = 0.35D;
  public static final double STORM_NAVIGATION_INTERFERENCE = 0.22D;
  public static final double MAGNETIC_NAVIGATION_INTERFERENCE = 1.0D;

  private AtmosphericEventModel() {}

  /** Returns a deterministic onset/peak/recovery multiplier in the inclusive range [0, 1]. */
  public static double phaseEnvelope(EventSnapshot event, long gameTick) {
    return switch (event.phase()) {
      case CANCELLED, COMPLETED, SCHEDULED -> 0.0D;
      // Example: halfway through a 1200-tick warning phase the envelope is 0.5.
      case WARNING -> phaseProgress(event, gameTick);
      case ACTIVE -> 1.0D;
      case RECOVERY -> 1.0D - phaseProgress(event, gameTick);
    };
  }

  public static double visualIntensity(EventSnapshot event, long gameTick) {
    return event.intensity().value() * phaseEnvelope(event, gameTick);
  }

  public static double stormFloodIntensity(EventSnapshot event) {
    // At intensity 1.0 this gives 0.15, so it reaches the 0.20 cap only if intensity exceeds about
    // 1.33.
    return Math.min(STORM_FLOOD_INTENSITY_CAP, event.intensity().value() * 0.15D);
  }

  public static double stormSeaDangerBonus(EventSnapshot event, long gameTick) {
    return visualIntensity(event, gameTick) * STORM_MAXIMUM_SEA_DANGER_BONUS;
  }

  public static int lightningIntervalTicks(double intensity) {
    validateIntensity(intensity);
    // Zero intensity means no strikes (MAX_VALUE). Otherwise 0.5 gives round(135) = 135 ticks and
    // 1.0 gives 50.
    return intensity <= 0.0D
        ? Integer.MAX_VALUE
        : Math.max(30, (int) Math.round(220.0D - 170.0D * intensity));
  }

  /** Applies a bounded, deterministic magnetic distortion around the player's real orientation. */
  public static float distortedYaw(
      float originalYaw, long gameTick, UUID playerId, double strength) {
    validateIntensity(strength);
    if (strength <= 0.0D) {
      return originalYaw;
    }
    // Seeding from the UUID bits shifts each player's wave phase, so players sway differently but
    // repeatably for the same tick.
    double seed =
        playerId.getMostSignificantBits() * 1.3e-8D
            + playerId.getLeastSignificantBits() * 7.0e-9D;
    double slowWave = Math.sin(gameTick * 0.031D + seed) * 95.0D;
    double fastWave = Math.sin(gameTick * 0.173D - seed * 0.5D) * 28.0D;
    // The combined wave amplitude is at most 95 + 28 = 123 degrees, scaled by strength; at 0.5 the
    // offset stays within ±61.5 degrees.
    return (float) (originalYaw + (slowWave + fastWave) * strength);
  }

  public static int bloodResidueChanceDenominator(double intensity) {
    validateIntensity(intensity);
    // Zero intensity disables residue. Otherwise 0.5 gives 270 and 1.0 gives 120, so higher
    // intensity means a smaller denominator and more frequent residue.
    return intensity <= 0.0D
        ? Integer.MAX_VALUE
        : Math.max(90, (int) Math.round(420.0D - 300.0D * intensity));
  }

  private static double phaseProgress(EventSnapshot event, long gameTick) {
    long duration = event.phaseEndsAtTick() - event.phaseStartedAtTick();
    // A phase with no length counts as complete, which also avoids dividing by zero.
    if (duration <= 0L) {
      return 1.0D;
    }
    // Clamping keeps ticks before the phase start or after its end inside [0, 1].
    return Math.clamp(
        (double) (gameTick - event.phaseStartedAtTick()) / duration, 0.0D, 1.0D);
  }

  private static void validateIntensity(double intensity) {
    if (!Double.isFinite(intensity) || intensity < 0.0D || intensity > 1.0D) {
      throw new IllegalArgumentException("Atmospheric intensity must be between zero and one");
    }
  }
}
