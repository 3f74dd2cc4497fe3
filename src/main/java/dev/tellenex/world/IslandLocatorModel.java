/*
 * Turns a target point and a player's position and yaw into a coarse locator reading. The reading
 * gives a compass direction to the target, which way to turn relative to the facing, and a signal
 * band from the horizontal distance. The enums bucket the continuous values, and each provides the
 * translation key used for display.
 */
package dev.tellenex.world;

import java.util.Locale;

public final class IslandLocatorModel {
  private IslandLocatorModel() {
  }

  public static Reading reading(
      RemoteIslandType target, double playerX, double playerZ, float playerYawDegrees) {
    return reading(target.centerX(), target.centerZ(), playerX, playerZ, playerYawDegrees);
  }

  public static Reading reading(double targetX, double targetZ, double playerX, double playerZ,
      float playerYawDegrees) {
    double deltaX = targetX - playerX;
    double deltaZ = targetZ - playerZ;
    double distance = Math.hypot(deltaX, deltaZ);
    // Compass bearing with 0 at north (negative Z), increasing clockwise through 90 at east
    // (positive X). A target 100 blocks east gives atan2(100, -0) = 90, which maps to EAST.
    double compassAngle = Math.toDegrees(Math.atan2(deltaX, -deltaZ));
    Direction direction = Direction.fromAngle(compassAngle);
    // The bearing in Minecraft yaw terms, where 0 faces +Z and -90 faces +X. For the same east
    // target, atan2(-100, 0) = -90, and a player at yaw 0 (facing south) gets a relative yaw of
    // -90, which reads as LEFT.
    double targetYaw = Math.toDegrees(Math.atan2(-deltaX, deltaZ));
    double relativeYaw = wrapDegrees(targetYaw - playerYawDegrees);
    return new Reading(
        direction,
        Turn.fromRelativeYaw(relativeYaw),
        Signal.fromDistance(distance));
  }

  /**
   * Java's % keeps the dividend's sign, so only one correction is needed to land in [-180, 180).
   * For example, 190 becomes -170, -200 becomes 160, and 540 becomes 180 and then -180.
   */
  static double wrapDegrees(double angle) {
    double wrapped = angle % 360.0;
    if (wrapped >= 180.0) {
      wrapped -= 360.0;
    } else if (wrapped < -180.0) {
      wrapped += 360.0;
    }
    return wrapped;
  }

  public record Reading(Direction direction, Turn turn, Signal signal) {
  }

  public enum Direction {
    NORTH,
    NORTH_EAST,
    EAST,
    SOUTH_EAST,
    SOUTH,
    SOUTH_WEST,
    WEST,
    NORTH_WEST;

    private static Direction fromAngle(double angle) {
      // Rounds to the nearest 45-degree sector, and floorMod folds negative indexes back into
      // range. For example, -100 / 45 = -2.22 rounds to -2, giving index 6 (WEST), and 170 gives
      // index 4 (SOUTH). The constants must stay in clockwise order starting at north.
      int index = Math.floorMod((int) Math.round(angle / 45.0), values().length);
      return values()[index];
    }

    public String translationKey() {
      return "item.tellenex.island_locator.direction." + name().toLowerCase(Locale.ROOT);
    }
  }

  public enum Turn {
    STRAIGHT,
    SLIGHT_LEFT,
    LEFT,
    BEHIND,
    RIGHT,
    SLIGHT_RIGHT;

    /**
     * Up to 15 degrees either way is straight, 150 or more is behind, 15 to 50 is a slight turn,
     * and anything between is a full turn. The sign picks the side: -40 gives SLIGHT_LEFT and 90
     * gives RIGHT.
     */
    private static Turn fromRelativeYaw(double relativeYaw) {
      double absolute = Math.abs(relativeYaw);
      if (absolute <= 15.0) {
        return STRAIGHT;
      }
      if (absolute >= 150.0) {
        return BEHIND;
      }
      if (relativeYaw < 0.0) {
        return absolute <= 50.0 ? SLIGHT_LEFT : LEFT;
      }
      return absolute <= 50.0 ? SLIGHT_RIGHT : RIGHT;
    }

    public String translationKey() {
      return "item.tellenex.island_locator.turn." + name().toLowerCase(Locale.ROOT);
    }
  }

  public enum Signal {
    FAINT,
    WEAK,
    STABLE,
    STRONG,
    NEAR;

    /**
     * The bands are inclusive at their upper edge, so exactly 250 is NEAR and 900 is STRONG.
     * Anything beyond MAINLAND_DIAMETER (4000) is FAINT.
     */
    private static Signal fromDistance(double distance) {
      if (distance <= 250.0) {
        return NEAR;
      }
      if (distance <= 900.0) {
        return STRONG;
      }
      if (distance <= 2_200.0) {
        return STABLE;
      }
      if (distance <= IslandLayout.MAINLAND_DIAMETER) {
        return WEAK;
      }
      return FAINT;
    }

    public String translationKey() {
      return "item.tellenex.island_locator.signal." + name().toLowerCase(Locale.ROOT);
    }
  }
}
