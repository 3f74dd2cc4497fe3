/*
 * Stateless numeric rules for a meteor shower. They cover how event phases scale visual intensity,
 * how the clock moves toward night, how impacts accrue, crater size, how many placement attempts
 * to make, and when a falling meteor ends its flight. Each method that validates its input throws
 * IllegalArgumentException on bad values.
 */
package dev.tellenex.cosmos;

import dev.tellenex.events.EventPhase;
import dev.tellenex.events.EventSnapshot;

public final class MeteorShowerModel {
  private static final int MAXIMUM_PLACEMENT_ATTEMPTS = 256;
  private static final long DAY_TICKS = 24_000L;
  private static final long NIGHT_START_TICKS = 13_000L;
  private static final long NIGHT_MIDPOINT_TICKS = 18_000L;
  private static final long NIGHT_END_TICKS = 23_000L;

  private MeteorShowerModel() {
  }

  /**
   * WARNING ramps from 0 to 1 across its phase window, ACTIVE holds 1, RECOVERY falls from 1 to 0,
   * and the remaining phases give 0.
   */
  public static double phaseEnvelope(EventSnapshot event, long gameTick) {
    return switch (event.phase()) {
      case SCHEDULED, COMPLETED, CANCELLED ->
        0.0D;
      case WARNING ->
        phaseProgress(event, gameTick);
      case ACTIVE ->
        1.0D;
      case RECOVERY ->
        1.0D - phaseProgress(event, gameTick);
    };
  }

  public static double visualIntensity(EventSnapshot event, long gameTick) {
    return event.intensity().value() * phaseEnvelope(event, gameTick);
  }

  /**
   * Inside night (13,000 to 23,000) the time is kept. Otherwise it moves to the next midpoint:
   * 30,000 gives 42,000, and 47,500 (time of day 23,500) gives 66,000.
   */
  public static long nightTransitionTarget(long dayTime) {
    long timeOfDay = Math.floorMod(dayTime, DAY_TICKS);
    if (timeOfDay >= NIGHT_START_TICKS && timeOfDay <= NIGHT_END_TICKS) {
      return dayTime;
    }
    long dayStart = Math.floorDiv(dayTime, DAY_TICKS) * DAY_TICKS;
    return timeOfDay < NIGHT_START_TICKS
      ? dayStart + NIGHT_MIDPOINT_TICKS
      : dayStart + DAY_TICKS + NIGHT_MIDPOINT_TICKS;
  }

  public static long interpolatedNightTime(
    long startDayTime,
    long targetDayTime,
    long elapsedTicks,
    double progress) {
    if (targetDayTime < startDayTime || elapsedTicks < 0 || !Double.isFinite(progress)
      || progress < 0.0D || progress > 1.0D) {
      throw new IllegalArgumentException("Meteor night transition values are invalid");
    }
    // Uses a smoothstep easing from the natural clock toward the target. With start 30,000, target
    // 42,000, elapsed 100 and progress 0.5, the result is 30,100 + 11,900 × 0.5 = 36,050, and the
    // min() stops it from passing the target.
    double eased = progress * progress * (3.0D - 2.0D * progress);
    double naturalTime = startDayTime + elapsedTicks;
    return Math.min(
      targetDayTime,
      Math.round(naturalTime + (targetDayTime - naturalTime) * eased));
  }

  public static double impactsAddedToBudget(
    long elapsedTicks,
    double intensity,
    double impactsPerMinuteAtMaximumIntensity) {
    if (elapsedTicks < 0 || !Double.isFinite(intensity) || !Double.isFinite(impactsPerMinuteAtMaximumIntensity)
      || intensity < 0.0D || intensity > 1.0D || impactsPerMinuteAtMaximumIntensity < 0.0D) {
      throw new IllegalArgumentException("Meteor impact rate values are invalid");
    }
    // The 1,200 is ticks per minute. The result is fractional: 600 ticks at intensity 0.5 with 4
    // per minute adds 1.0.
    return elapsedTicks * intensity * impactsPerMinuteAtMaximumIntensity / 1_200.0D;
  }

  public static int craterRadius(double intensity, int minimumRadius, int maximumRadius) {
    if (!Double.isFinite(intensity) || intensity < 0.0D || intensity > 1.0D
      || minimumRadius < 1 || maximumRadius < minimumRadius) {
      throw new IllegalArgumentException("Meteor crater values are invalid");
    }
    // Interpolates between the radii. Intensity 0.5 over 2..5 gives 3.5, which rounds to 4.
    return Math.clamp(
      (int) Math.round(minimumRadius + (maximumRadius - minimumRadius) * intensity),
      minimumRadius,
      maximumRadius);
  }

  public static int placementAttempts(int configuredAttempts, int loadedChunkCount) {
    if (configuredAttempts < 1 || loadedChunkCount < 0) {
      throw new IllegalArgumentException("Meteor placement attempt values are invalid");
    }
    // Allows two attempts per loaded chunk, never fewer than configured and never more than 256.
    // With 40 chunks and 32 configured the result is 80, and 200 chunks caps at 256. The long
    // multiplication avoids int overflow.
    long attemptsForLoadedArea = loadedChunkCount * 2L;
    return (int) Math.min(
      MAXIMUM_PLACEMENT_ATTEMPTS,
      Math.max(configuredAttempts, attemptsForLoadedArea));
  }

  /// Only an active event may create new impacts.
  public static boolean producesImpacts(EventPhase phase) {
    return phase == EventPhase.ACTIVE;
  }

  public static boolean shouldFinishFlight(
    long elapsedTicks,
    int visibleBlocks,
    int totalBlocks,
    int minimumVisibleTicks,
    int timeoutTicks) {
    if (elapsedTicks < 0 || totalBlocks < 1 || visibleBlocks < 0
      || visibleBlocks > totalBlocks || minimumVisibleTicks < 0
      || timeoutTicks < minimumVisibleTicks) {
      throw new IllegalArgumentException("Meteor flight values are invalid");
    }
    // Uses integer halving, so with 7 total blocks, finishing early needs 3 or fewer visible.
    return elapsedTicks >= timeoutTicks
      || elapsedTicks >= minimumVisibleTicks && visibleBlocks <= totalBlocks / 2;
  }

  private static double phaseProgress(EventSnapshot event, long gameTick) {
    long duration = event.phaseEndsAtTick() - event.phaseStartedAtTick();
    // A window of zero or negative length counts as finished, so WARNING reads 1 and RECOVERY
    // reads 0. The clamp handles ticks outside the window.
    if (duration <= 0) {
      return 1.0D;
    }
    return Math.clamp(
      (double) (gameTick - event.phaseStartedAtTick()) / (double) duration,
      0.0D,
      1.0D);
  }
}
