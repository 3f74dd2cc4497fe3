/*
 * Picks which of five fixed islets is signalling from the game tick, finds the islet nearest a
 * position, and maps each islet to a botanical signature by its index. It also pairs the
 * signalling islet with a locator reading from IslandLocatorModel. The only state is the constant
 * islet list, so results depend only on the arguments.
 */
package dev.tellenex.world;

import java.util.List;

public final class CherryArchipelagoModel {
	public static final long SIGNAL_PERIOD_TICKS = 4800L;
	private static final List<Islet> ISLETS = List.of(
		new Islet(1, 4100, 3200),
		new Islet(2, 3980, 3150),
		new Islet(3, 4220, 3250),
		new Islet(4, 4100, 3330),
		new Islet(5, 4220, 3130)
	);

	private CherryArchipelagoModel() {
	}

	public static List<Islet> islets() {
		return ISLETS;
	}

	/**
	 * Whole periods elapsed step through the list in order, and floorDiv with floorMod keep
	 * negative ticks in range: tick 10000 gives period 2 and islet 3, and tick -1 gives period -1
	 * and islet 5.
	 */
	public static Islet activeSignal(long gameTick) {
		long period = Math.floorDiv(gameTick, SIGNAL_PERIOD_TICKS);
		return ISLETS.get(Math.floorMod(period, ISLETS.size()));
	}

	public static Islet nearestIslet(double x, double z) {
		Islet nearest = ISLETS.getFirst();
		// Starting at infinity lets the first islet win the first comparison, and strict less-than
		// keeps the earlier islet on a tie.
		double nearestDistance = Double.POSITIVE_INFINITY;
		for (Islet islet : ISLETS) {
			double distance = Math.hypot(x - islet.x(), z - islet.z());
			if (distance < nearestDistance) {
				nearest = islet;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	public static BotanicalSignature signature(Islet islet) {
		// Indices are 1-based and must follow the enum's order; an index outside 1..5 throws.
		return BotanicalSignature.values()[islet.index() - 1];
	}

	public static Reading reading(long gameTick, double playerX, double playerZ, float playerYawDegrees) {
		Islet target = activeSignal(gameTick);
		return new Reading(target, IslandLocatorModel.reading(target.x(), target.z(), playerX, playerZ, playerYawDegrees));
	}

	public enum BotanicalSignature {
		PETAL_FIELD,
		PINK_TULIPS,
		FLOWERING_AZALEAS,
		MOSS_GARDEN,
		CHERRY_NURSERY
	}

	public record Islet(int index, int x, int z) {
	}

	public record Reading(Islet target, IslandLocatorModel.Reading locator) {
	}
}
