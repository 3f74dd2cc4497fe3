/*
 * Activation check, reading and course for the cryogenic finder, all aimed at the snow remote
 * island's centre.
 */
package dev.tellenex.world;

public final class CryogenicFinderModel {
	public static final double ACTIVATION_TEMPERATURE_CELSIUS = -20.0;

	private CryogenicFinderModel() {
	}

	public static boolean active(double ambientCelsius) {
		return ambientCelsius <= ACTIVATION_TEMPERATURE_CELSIUS;
	}

	public static IslandLocatorModel.Reading reading(double playerX, double playerZ, float playerYawDegrees) {
		return IslandLocatorModel.reading(RemoteIslandType.SNOW, playerX, playerZ, playerYawDegrees);
	}

	public static Direction course(double playerX, double playerZ) {
		double deltaX = RemoteIslandType.SNOW.centerX() - playerX;
		double deltaZ = RemoteIslandType.SNOW.centerZ() - playerZ;
		// Clamping the length to at least 1 avoids dividing by zero at the centre. Within a block
		// the vector is shorter than one: for example, 0.5 blocks east gives (0.5, 0).
		double length = Math.max(1.0, Math.hypot(deltaX, deltaZ));
		return new Direction(deltaX / length, deltaZ / length);
	}

	public record Direction(double x, double z) {
	}
}
