/*
 * Builds the pale island echo: a locator reading toward the pale island plus a delay that grows by
 * one tick per 80 blocks of distance, held between 24 and 100 ticks.
 */
package dev.tellenex.world;

public final class PaleEchoModel {
	private static final int MINIMUM_DELAY_TICKS = 24;
	private static final int MAXIMUM_DELAY_TICKS = 100;
	private static final double BLOCKS_PER_DELAY_TICK = 80.0;

	private PaleEchoModel() {
	}

	public static Echo pulse(double playerX, double playerZ, float playerYawDegrees) {
		var target = RemoteIslandType.PALE;
		double distance = Math.hypot(target.centerX() - playerX, target.centerZ() - playerZ);
		// Example: 2400 blocks away gives 24 + 30 = 54 ticks, and 6080 blocks or more reaches the
		// 100-tick cap.
		int delayTicks = Math.clamp(
				(int) Math.round(MINIMUM_DELAY_TICKS + distance / BLOCKS_PER_DELAY_TICK),
				MINIMUM_DELAY_TICKS,
				MAXIMUM_DELAY_TICKS);
		return new Echo(
				IslandLocatorModel.reading(target, playerX, playerZ, playerYawDegrees),
				delayTicks);
	}

	public record Echo(IslandLocatorModel.Reading reading, int delayTicks) {
	}
}
