/*
 * Holds the rules for cold-arc drops. Formation runs only while the story arc id is "cold", the
 * arc is unpaused and the temperature is at or below -25 °C. Each drop type has a fixed per-break
 * chance by block type, and unlisted blocks get zero.
 */
package dev.tellenex.world;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ColdArcResourceModel {
	public static final double FORMATION_TEMPERATURE_CELSIUS = -25.0;

	private ColdArcResourceModel() {
	}

	public static boolean formationActive(String arcId, boolean paused, double ambientCelsius) {
		return "cold".equals(arcId) && !paused && ambientCelsius <= FORMATION_TEMPERATURE_CELSIUS;
	}

	public static double cryoStoneChance(BlockState state) {
		if (state.is(Blocks.DEEPSLATE)) return 0.12;
		if (state.is(Blocks.TUFF) || state.is(Blocks.CALCITE)) return 0.08;
		if (state.is(Blocks.STONE)) return 0.04;
		return 0.0;
	}

	public static double ancientIceChance(BlockState state) {
		// Harder ice grades give higher chances, for example 0.25 for blue ice against 0.025 for
		// plain ice.
		if (state.is(Blocks.BLUE_ICE)) return 0.25;
		if (state.is(Blocks.PACKED_ICE)) return 0.10;
		if (state.is(Blocks.ICE)) return 0.025;
		return 0.0;
	}

	public static double iceEssenceChance(BlockState state) {
		if (state.is(Blocks.BLUE_ICE)) return 0.06;
		if (state.is(Blocks.PACKED_ICE)) return 0.025;
		if (state.is(Blocks.ICE)) return 0.005;
		return 0.0;
	}

	public static double whiteFragmentChance(BlockState state) {
		if (state.is(Blocks.SNOW_BLOCK)) return 0.08;
		if (state.is(Blocks.POWDER_SNOW)) return 0.04;
		return 0.0;
	}
}
