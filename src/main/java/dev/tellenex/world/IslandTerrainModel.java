/*
 * Computes a deterministic island terrain from block coordinates. A continental field, built from
 * a superellipse warped by hashed value noise plus rotated Gaussian bumps, decides land versus
 * sea, and six hand-placed remote islands are merged into it. Mountain, river and lake fields
 * built from fixed polylines and ellipses then raise or carve the height. sample combines every
 * field into a TerrainSample with a surface height clamped to [20, 438] and a region chosen by an
 * ordered rule list. The only cached data is the mainland shoreline polygon, built lazily on the
 * first shore-distance query by casting rays and calling sample along each one.
 */
package dev.tellenex.world;

/**
 * Deterministic island terrain model.
 *
 * <p>The model holds no mutable state; every value is a pure function of the world coordinate.</p>
 */
public final class IslandTerrainModel {
	/**
	 * Mainland value that separates land from water for the shoreline. Bisection in
	 * buildMainlandShoreline and the early zero return in mainlandShoreDistance both test against
	 * it, so changing it moves the cached polygon and the zero region together.
	 */
	private static final double MAINLAND_SHORE_CONTINENTALNESS = -0.08D;
	/**
	 * Number of rays, and so polygon vertices, cast from the origin when the shoreline is built;
	 * each ray costs up to about fifty full sample calls.
	 */
	private static final int MAINLAND_SHORE_SEGMENTS = 1024;
	/**
	 * Stride, in blocks, of the coarse dry-land scan along each ray; the fine scan then covers one
	 * stride past the outermost dry hit.
	 */
	private static final int MAINLAND_SHORE_REFINEMENT_STEP = 8;
	/**
	 * Outer bracket for the bisection along each ray; after 18 halvings the bracket is 3200 /
	 * 2^18, about 0.012 blocks wide.
	 */
	private static final double MAINLAND_SHORE_SEARCH_RADIUS = 3200.0D;

	/**
	 * Center of the flower valley ellipse, tested by isFlowerValley against the radii below.
	 */
	public static final int FLOWER_VALLEY_X = 400;
	public static final int FLOWER_VALLEY_Z = -1400;
	private static final double FLOWER_VALLEY_RADIUS_X = 220.0D;
	private static final double FLOWER_VALLEY_RADIUS_Z = 160.0D;
	/**
	 * Polylines in block coordinates; consecutive points form segments measured with
	 * distanceToSegment, so an array needs at least two points to have any effect.
	 */
	private static final Point[] UPPER_RIVER = {
			new Point(-1320.0D, -680.0D), new Point(-980.0D, -520.0D), new Point(-610.0D, -410.0D),
			new Point(-260.0D, -300.0D), new Point(40.0D, -250.0D), new Point(250.0D, -245.0D)
	};
	private static final Point[] LOWER_RIVER = {
			new Point(280.0D, -160.0D), new Point(500.0D, 20.0D), new Point(720.0D, 180.0D),
			new Point(960.0D, 360.0D), new Point(1260.0D, 560.0D), new Point(1710.0D, 760.0D),
			new Point(2080.0D, 850.0D)
	};
	private static final Point[] SOUTH_RIVER = {
			new Point(-1040.0D, -410.0D), new Point(-900.0D, -100.0D), new Point(-820.0D, 220.0D),
			new Point(-720.0D, 530.0D), new Point(-680.0D, 890.0D), new Point(-760.0D, 1280.0D),
			new Point(-900.0D, 1800.0D)
	};

	/**
	 * Both delta arrays start at (1420, 625), so the two branches fork from one shared point.
	 */
	private static final Point[] LOWER_DELTA_NORTH = {
			new Point(1420.0D, 625.0D), new Point(1640.0D, 650.0D), new Point(1840.0D, 715.0D),
			new Point(2070.0D, 760.0D)
	};

	private static final Point[] LOWER_DELTA_SOUTH = {
			new Point(1420.0D, 625.0D), new Point(1580.0D, 760.0D), new Point(1770.0D, 895.0D),
			new Point(1980.0D, 1010.0D)
	};

	private static final Point[] SOUTH_DELTA_BRANCH = {
			new Point(-735.0D, 1260.0D), new Point(-860.0D, 1480.0D), new Point(-1050.0D, 1690.0D),
			new Point(-1110.0D, 1870.0D)
	};

	/**
	 * Ridge lines fed to pathField with per-path widths in mountainField; the northern branch
	 * starts at (-1260, -610), beside the main range's (-1230, -610) vertex.
	 */
	private static final Point[] MAIN_MOUNTAIN_RANGE = {
			new Point(-1710.0D, -860.0D), new Point(-1460.0D, -760.0D), new Point(-1230.0D, -610.0D),
			new Point(-1010.0D, -470.0D), new Point(-790.0D, -250.0D), new Point(-570.0D, -70.0D)
	};

	private static final Point[] NORTHERN_MOUNTAIN_BRANCH = {
			new Point(-1260.0D, -610.0D), new Point(-1120.0D, -850.0D), new Point(-930.0D, -1080.0D),
			new Point(-720.0D, -1340.0D)
	};

	private static final Point[] WESTERN_MOUNTAIN_BRANCH = {
			new Point(-1190.0D, -540.0D), new Point(-1430.0D, -410.0D), new Point(-1640.0D, -170.0D)
	};

	private static final Point[] INNER_MOUNTAIN_SPUR = {
			new Point(-980.0D, -500.0D), new Point(-780.0D, -650.0D), new Point(-570.0D, -790.0D)
	};

	/**
	 * Valley carriers subtracted from height; the U valley uses a wide 185-block base width and
	 * the V gorge a narrow 82.
	 */
	private static final Point[] WESTERN_U_VALLEY = {
			new Point(-1650.0D, -250.0D), new Point(-1450.0D, -170.0D), new Point(-1230.0D, -80.0D),
			new Point(-1000.0D, 40.0D), new Point(-760.0D, 130.0D)
	};

	private static final Point[] NORTHERN_V_GORGE = {
			new Point(-650.0D, -1450.0D), new Point(-530.0D, -1200.0D), new Point(-420.0D, -950.0D),
			new Point(-300.0D, -700.0D)
	};

	/**
	 * Static utility; no instances.
	 */
	private IslandTerrainModel() {
	}

	/**
	 * Samples the complete island terrain at one world column.
	 */
	public static TerrainSample sample(int x, int z) {
		// Computed first because landMask, coastMask, the coast type and the region all derive
		// from its final value.
		ContinentalField continental = continentalField(x, z);
		double continentalness = continental.finalValue();
		// normalizedNoise maps to [0, 1], so erosion 0 means least eroded and gives ridges and
		// peaks their full strength below.
		double erosion = normalizedNoise(x + 881, z - 443, 700);
		double peaksValleys = peaksValleys(x, z);
		double reliefNoise = valueNoise(x - 133, z + 207, 260);
		double detailNoise = valueNoise(x + 47, z - 61, 34);

		MountainField mountain = mountainField(x, z, erosion, peaksValleys);
		double mountainMask = mountain.presenceMask();
		RiverField river = riverField(x, z);
		double lakePotential = lakePotential(x, z);
		// The mask is 0 below potential -0.22 and 1 above 0.68; the midpoint 0.23 gives 0.5.
		double lakeMask = smoothstep(-0.22D, 0.68D, lakePotential);
		// The two masks ramp over different ranges; continentalness -0.14 gives landMask 0.5 while
		// coastMask is only about 0.24.
		double landMask = smoothstep(-0.42D, 0.14D, continentalness);
		double coastMask = smoothstep(-0.28D, 0.16D, continentalness);
		CoastField coast = coastField(x, z, continentalness, continental.coastlineCurvature(),
				mountain, river, erosion);
		CoastType coastType = coast.type();
		// With the values coastField produces, ruggedness and wetness are 0, so shelfDepth is 39
		// and seaFloor runs from 27 at coastMask 0 to 66 at coastMask 1.
		double shelfDepth = 39.0D - smoothstep(0.24D, 0.78D, coast.ruggedness()) * 15.0D
				+ smoothstep(0.38D, 0.78D, coast.wetness());
		double seaFloor = 27.0D + shelfDepth * coastMask;
		double plainsHeight = 65.0D + 8.0D * landMask;
		// At landMask 1 the base is 73 whatever the sea floor; at landMask 0 it is the sea floor.
		double height = lerp(seaFloor, plainsHeight, landMask);

		double reliefScale = 3.0D + 9.0D * landMask;
		// Relief amplitude grows from 3 blocks offshore to 12 on land and shrinks by up to 32
		// percent where erosion is high.
		height += reliefNoise * reliefScale * (0.68D + 0.32D * (1.0D - erosion));

		// Each mountain term is v * (a + b * v); ridgeField 0.5, for example, adds 0.5 * 54 + 0.25
		// * 92 = 27 + 23 = 50 blocks.
		height += mountain.regionMask() * (10.0D + 12.0D * mountain.regionMask());
		height += mountain.ridgeField() * (54.0D + 92.0D * mountain.ridgeField());
		height += mountain.spurField() * (24.0D + 46.0D * mountain.spurField());
		height += mountain.peakField() * (52.0D + 104.0D * mountain.peakField());
		// Valleys and passes are subtracted after the raised terms so they cut through them.
		height -= mountain.valleyField() * (20.0D + 34.0D * mountain.valleyField());
		height -= mountain.passField() * (14.0D + 24.0D * mountain.passField());

		// River valleys lower by up to 18 blocks and channels by a further 14, before lake carving
		// of up to 42 blocks at full lake mask.
		height -= river.valleyMask() * 18.0D + river.channelMask() * 14.0D;
		height -= lakeMask * (10.0D + 32.0D * lakeMask);
		height += detailNoise * 1.8D;
		// Coastal shaping runs after all inland carving, and remote-island shaping runs last so it
		// overrides everything inside an island's bank.
		height = shapeCoastalRelief(height, x, z, continentalness, coastMask, coast, erosion, river);
		height = shapeRemoteIslandRelief(height, x, z);
		height = Math.clamp(height, 20.0D, 438.0D);

		// Region tests see the clamped, post-coastal height.
		IslandRegion region = regionAt(x, z, continentalness, coastMask, lakeMask, river.channelMask(), height, mountainMask, peaksValleys, coastType);
		// Coast type is exposed only for beach columns; every other region reports NONE.
		CoastType visibleCoastType = region == IslandRegion.BEACH ? coastType : CoastType.NONE;
		double biomeBlend = biomeBlend(x, z, coastMask, mountainMask, lakeMask, river.channelMask());
		// Arguments are positional and must follow the TerrainSample component order.
		return new TerrainSample(region, visibleCoastType, height, continental.rawValue(), continental.warpedValue(),
				continentalness,
				continental.islandMask(), continental.coastlineCurvature(), erosion, peaksValleys, reliefNoise,
				detailNoise, mountainMask, mountain.regionMask(), mountain.ridgeField(), mountain.valleyField(),
				mountain.spurField(), mountain.passField(), mountain.peakField(), river.valleyMask(), river.channelMask(),
				lakeMask, biomeBlend);
	}

	/** Domain-warped three-octave noise for coastal sediment. */
	public static double coastalSedimentNoise(int x, int z) {
		// Coordinates are warped by up to 28 and 26 blocks so the octave grids do not line up with
		// the block axes.
		double sedimentWarpX = x + valueNoise(x + 1031, z - 227, 115) * 28.0D;
		double sedimentWarpZ = z + valueNoise(x - 419, z + 673, 105) * 26.0D;
		// Octave weights sum to 1.0, so the result stays within [-1, 1] like a single valueNoise
		// call.
		return valueNoise(sedimentWarpX + 619.0D, sedimentWarpZ - 283.0D, 48) * 0.58D
				+ valueNoise(sedimentWarpX - 97.0D, sedimentWarpZ + 431.0D, 21) * 0.30D
				+ valueNoise(sedimentWarpX + 271.0D, sedimentWarpZ - 113.0D, 9) * 0.12D;
	}

	/** Distance from a continuous coordinate to the mainland shoreline boundary. */
	public static double mainlandShoreDistance(double x, double z) {
		// The field test uses the nearest block, while the segment distances below use the
		// unrounded coordinate.
		int sampleX = (int) Math.round(x);
		int sampleZ = (int) Math.round(z);
		double center = continentalField(sampleX, sampleZ).mainlandValue();
		// Any point whose mainland value reaches the threshold counts as mainland and gets
		// distance 0 without touching the polygon.
		if (center >= MAINLAND_SHORE_CONTINENTALNESS) {
			return 0.0D;
		}
		double nearest = Double.POSITIVE_INFINITY;
		// First access loads the holder class and builds the polygon, which is the slow part;
		// later calls reuse it.
		Point[] shoreline = MainlandShorelineHolder.POINTS;
		for (int index = 0; index < shoreline.length; index++) {
			Point first = shoreline[index];
			// The modulo closes the polygon by joining the last vertex back to the first.
			Point second = shoreline[(index + 1) % shoreline.length];
			nearest = Math.min(nearest, distanceToSegment(x, z, first, second));
		}
		return nearest;
	}

	/** Distance from a continuous coordinate to the nearest remote-island boundary. */
	public static double remoteIslandShoreDistance(double x, double z) {
		double nearest = Double.POSITIVE_INFINITY;
		// Minimum over every island type; the result is 0 inside any of their boundary ellipses.
		for (RemoteIslandType type : RemoteIslandType.values()) {
			nearest = Math.min(nearest, remoteIslandBoundaryDistance(type, x, z));
		}
		return nearest;
	}

	/** Distance from a continuous coordinate to one remote-island boundary. */
	public static double remoteIslandShoreDistance(RemoteIslandType type, double x, double z) {
		// A null type fails here with a message instead of inside the switch.
		if (type == null) {
			throw new IllegalArgumentException("Remote island type is required");
		}
		return remoteIslandBoundaryDistance(type, x, z);
	}

	/** Distance from a coordinate to the nearest safe land boundary. */
	public static double nearestSafeShoreDistance(double x, double z) {
		// Because mainlandShoreDistance returns 0 on the mainland side, this is 0 on the mainland
		// or inside any remote-island boundary.
		return Math.min(mainlandShoreDistance(x, z), remoteIslandShoreDistance(x, z));
	}

	/**
	 * Inclusive ellipse test; x = 620, z = -1400 gives normalizedX 1 and normalizedZ 0, a sum of
	 * exactly 1, so it counts as inside.
	 */
	public static boolean isFlowerValley(int x, int z) {
		double normalizedX = (x - FLOWER_VALLEY_X) / FLOWER_VALLEY_RADIUS_X;
		double normalizedZ = (z - FLOWER_VALLEY_Z) / FLOWER_VALLEY_RADIUS_Z;
		return normalizedX * normalizedX + normalizedZ * normalizedZ <= 1.0D;
	}

	/** Biome field only; it does not change terrain height. */
	public static boolean isCoralOcean(int x, int z) {
		// Both noises lie in [0, 1]; the broad 420-block pattern must exceed 0.75 and the finer
		// 135-block pattern 0.2, so the finer one breaks up the patch edges.
		double broadPatch = normalizedNoise(x - 1713, z + 2087, 420);
		double brokenEdges = normalizedNoise(x + 947, z - 1219, 135);
		return broadPatch > 0.75D && brokenEdges > 0.2D;
	}

	/**
	 * Largest absolute height difference to the four axis neighbours radius blocks away, divided
	 * by radius; radius 8 with a largest difference of 4 gives 0.5. Each call runs sample five
	 * times.
	 */
	public static double slope(int x, int z, int radius) {
		// Zero would divide by zero at the end, and negative offsets would only mirror the
		// positive ones.
		if (radius < 1) {
			throw new IllegalArgumentException("Slope radius must be positive");
		}
		double center = sample(x, z).surfaceY();
		double maximum = 0.0D;
		for (int[] offset : new int[][] {{radius, 0}, {-radius, 0}, {0, radius}, {0, -radius}}) {
			maximum = Math.max(maximum, Math.abs(
					sample(x + offset[0], z + offset[1]).surfaceY() - center));
		}
		return maximum / radius;
	}

	/**
	 * Requires no remote island, continentalness above -0.05, a surface between the bounds, no
	 * river or lake region, and slopes of at most 0.55 over 8 blocks and 0.4 over 24. The cheaper
	 * tests come first so && skips the slope sampling when they fail.
	 */
	public static boolean isSuitableForStructure(int x, int z) {
		TerrainSample sample = sample(x, z);
		return remoteIslandAt(x, z) == null
				&& sample.continentalness() > -0.05D && sample.surfaceY() > 64.0D
				&& sample.surfaceY() < 524.0D && sample.region() != IslandRegion.RIVER
				&& sample.region() != IslandRegion.LAKE && slope(x, z, 8) <= 0.55D
				&& slope(x, z, 24) <= 0.4D;
	}

	/**
	 * Rules run in a fixed order and the first match wins; a lake column on a mountain flank is
	 * LAKE, never MOUNTAINS, because the lake test comes first.
	 */
	private static IslandRegion regionAt(int x, int z, double continentalness, double coastMask,
			double lakeMask, double riverMask, double height, double mountainMask, double peaksValleys,
			CoastType coastType) {
		RemoteIslandType remote = remoteIslandAt(x, z);
		// Remote islands win only above sea level; submerged banks fall through to the ocean and
		// coast rules.
		if (remote != null && height > IslandLayout.SEA_LEVEL) {
			return switch (remote) {
			case WHITE -> IslandRegion.WHITE_ISLAND;
			case MUSHROOM -> IslandRegion.MUSHROOM_ISLAND;
			case PALE -> IslandRegion.PALE_ISLAND;
			case CHERRY_ARCHIPELAGO -> IslandRegion.CHERRY_ARCHIPELAGO;
			case SNOW -> IslandRegion.SNOW_ISLAND;
			case DESERT -> IslandRegion.DESERT_ISLAND;
			};
		}
		// A remote island's influence of 0 maps to exactly -0.32 in continentalField, so island
		// edges line up with this ocean cutoff.
		if (continentalness < -0.32D) {
			return continentalness < -0.67D ? IslandRegion.DEEP_OCEAN : IslandRegion.OCEAN;
		}
		// Lake and river tests also require low height, so a strong mask on high ground never
		// yields a water region.
		if (lakeMask > 0.58D && height < 68.0D) {
			return IslandRegion.LAKE;
		}
		if (riverMask > 0.56D && height < 70.0D) {
			return IslandRegion.RIVER;
		}
		// beachThreshold is 0 for NONE and coastMask is never below 0, so columns without a coast
		// type never become BEACH.
		if (coastMask < beachThreshold(x, z, coastType)) {
			return IslandRegion.BEACH;
		}
		// Needs all three: strong mountain presence, high peaksValleys and height above 155.
		if (mountainMask > 0.68D && peaksValleys > 0.38D && height > 155.0D) {
			return IslandRegion.JAGGED_PEAKS;
		}
		if (mountainMask > 0.19D) {
			// Within mountains, a positive winterMask around (-1210, -650) selects WINTER.
			return winterMask(x, z) > 0.0D ? IslandRegion.WINTER : IslandRegion.MOUNTAINS;
		}
		if (isFlowerValley(x, z)) {
			return IslandRegion.FLOWER_VALLEY;
		}

		// Same centers, radii and salts as biomeBlend; both places must change together so region
		// edges and blend weights agree.
		double plainsBlend = regionMask(x, z, 1090.0D, -560.0D, 660.0D, 530.0D, 17);
		double meadowBlend = regionMask(x, z, -300.0D, 420.0D, 520.0D, 390.0D, 43);
		double darkForestBlend = regionMask(x, z, 1260.0D, 610.0D, 520.0D, 430.0D, 79);
		double transitionNoise = normalizedNoise(x + 900, z - 400, 310);
		double desertMask = smoothstep(-0.18D, 0.72D, plainsBlend);
		double meadowMask = smoothstep(-0.20D, 0.72D, meadowBlend);
		double darkForestMask = smoothstep(-0.18D, 0.70D, darkForestBlend);
		// The ellipse test keeps noise alone from stretching the desert; ellipse -0.18 lies about
		// 1.09 radii from the center.
		if (desertMask > 0.76D
				&& ellipse(x, z, 1090.0D, -560.0D, 660.0D, 530.0D) > -0.18D) {
			return IslandRegion.DESERT;
		}
		if (meadowMask > 0.74D) {
			return IslandRegion.CHERRY_GROVE;
		}
		if (darkForestMask > 0.76D) {
			return IslandRegion.SWAMP;
		}
		// Rims of any of the three blends become forest, birch when the transition noise exceeds
		// 0.52; remaining land uses the noise-only thresholds and then PLAINS.
		if (meadowMask > 0.28D || desertMask > 0.28D || darkForestMask > 0.28D) {
			return transitionNoise > 0.52D ? IslandRegion.BIRCH_FOREST : IslandRegion.OAK_FOREST;
		}
		if (transitionNoise > 0.68D) {
			return IslandRegion.BIRCH_FOREST;
		}
		if (transitionNoise > 0.43D) {
			return IslandRegion.OAK_FOREST;
		}
		return IslandRegion.PLAINS;
	}

	private static CoastField coastField(int x, int z, double continentalness, double coastlineCurvature,
			MountainField mountain, RiverField river, double erosion) {
		// Yields NONE outside continentalness [-0.48, 0.30] and otherwise SANDY_BEACH with
		// ruggedness and wetness 0 and exposure from a 560-block noise.
		return continentalness < -0.48D || continentalness > 0.30D
				? new CoastField(CoastType.NONE, 0.0D, 0.0D, 0.0D)
				: new CoastField(CoastType.SANDY_BEACH, 0.0D, 0.0D,
						normalizedNoise(x - 517, z + 293, 560));
	}

	private static double beachThreshold(int x, int z, CoastType type) {
		// width lies in [0, 1] and widens the band; SANDY_BEACH thresholds run from 0.35 to 0.48
		// of coastMask, and rougher types get narrower bands.
		double width = normalizedNoise(x + 311, z - 887, 145);
		return switch (type) {
		case SANDY_BEACH -> 0.35D + width * 0.13D;
		case MARSHY -> 0.32D + width * 0.08D;
		case GRASSY -> 0.22D + width * 0.06D;
		case ROCKY -> 0.17D + width * 0.05D;
		case CLIFF -> 0.10D + width * 0.035D;
		case NONE -> 0.0D;
		};
	}

	private static double shapeCoastalRelief(double height, int x, int z, double continentalness,
			double coastMask, CoastField coast, double erosion, RiverField river) {
		// Band over continentalness that rises from -0.17 to 0.035 and falls from 0.11 to 0.34, so
		// it is 1 only between 0.035 and 0.11.
		double coastal =
				smoothstep(-0.17D, 0.035D, continentalness)
						* (1.0D - smoothstep(0.11D, 0.34D, continentalness));
		double localNoise = normalizedNoise(x - 901, z + 577, 72);
		// Cliff and rocky are gated by ruggedness and marsh by wetness; with the values coastField
		// produces, cliff, rocky and marsh are 0 and sand is 1.
		double cliff = smoothstep(0.57D, 0.82D, coast.ruggedness())
				* smoothstep(0.20D, 0.55D, coast.exposure());
		double rocky =
				smoothstep(0.25D, 0.60D, coast.ruggedness()) * (1.0D - cliff);
		double marsh = smoothstep(0.36D, 0.72D, coast.wetness());
		double sand = (1.0D - smoothstep(0.24D, 0.55D, coast.ruggedness()))
				* (1.0D - marsh);
		double dunes =
				coastal * sand * smoothstep(0.56D, 0.86D, localNoise) * 3.5D;
		// Pulls height up to 36 percent toward 61 + 12 * coastMask plus dunes; 80 at coastMask 0.5
		// with full weights becomes 80 + (67 - 80) * 0.36 = 75.32.
		double shaped = lerp(height, 61.0D + coastMask * 12.0D + dunes,
				coastal * sand * 0.36D);
		shaped =
				lerp(shaped,
						61.5D + coastMask * 5.0D
								- river.channelMask() * 3.0D + localNoise * 0.8D,
						coastal * marsh * 0.70D);
		// Rocky and cliff terms only add height, with cliffs highest where erosion is low.
		shaped += coastal * rocky * (3.0D + localNoise * 3.0D);
		shaped += coastal * cliff
				* (16.0D + 16.0D * (1.0D - erosion) + localNoise * 6.0D);
		return shaped;
	}

	private static double shapeRemoteIslandRelief(double mainlandHeight, int x, int z) {
		double influence = remoteIslandInfluence(x, z);
		// -0.40 is the outer edge of the bank; beyond it the mainland height passes through
		// unchanged.
		if (influence <= -0.40D) {
			return mainlandHeight;
		}

		// bank blends toward island height between influence -0.40 and -0.12; land then raises the
		// island from 59.5 toward 65 between -0.12 and 0.35.
		double bank = smoothstep(-0.40D, -0.12D, influence);
		double land = smoothstep(-0.12D, 0.35D, influence);
		double plainNoise = valueNoise(x + 2911, z - 1847, 44) * 0.22D * land;
		double islandHeight = Math.min(65.0D, 59.5D + land * 5.5D + plainNoise);
		// remoteIslandAt needs positive influence, so the channel lowers only the desert island
		// itself and not its bank.
		if (remoteIslandAt(x, z) == RemoteIslandType.DESERT) {
			islandHeight -= desertIslandDryChannelMask(x, z) * 1.35D;
		}

		return lerp(mainlandHeight, islandHeight, bank);
	}

	/** Normalized mask of the shallow channel winding across the desert island. */
	public static double desertIslandDryChannelMask(int x, int z) {
		// The centerline follows an 18-block sine of about 302-block wavelength (2π * 48) plus a
		// drift of 0.06 blocks per block of x.
		double localX = x - RemoteIslandType.DESERT.centerX();
		double singleBendCenter = RemoteIslandType.DESERT.centerZ()
				+ Math.sin(localX / 48.0D) * 18.0D + localX * 0.060D;
		double distance = Math.abs(z - singleBendCenter);
		// Full mask within 4 blocks of the centerline and 0 beyond 15; 9.5 blocks away gives 0.5.
		return 1.0D - smoothstep(4.0D, 15.0D, distance);
	}

	/**
	 * Sparse glass patches on the desert island, kept away from its dry channel.
	 */
	public static boolean desertIslandGlassPatch(int x, int z) {
		if (remoteIslandAt(x, z) != RemoteIslandType.DESERT
				|| desertIslandDryChannelMask(x, z) > 0.30D) {
			return false;
		}
		// Both noise thresholds must pass, which keeps patches sparse.
		double broadBasin = normalizedNoise(x + 4913, z - 2117, 42);
		double subtleVariation = normalizedNoise(x - 1337, z + 3019, 15);
		return broadBasin > 0.72D && subtleVariation > 0.22D;
	}

	private static double biomeBlend(int x, int z, double coastMask, double mountainMask,
			double lakeMask, double riverMask) {
		double plains = regionMask(x, z, 1090.0D, -560.0D, 660.0D, 530.0D, 17);
		double flowerMeadow = regionMask(x, z, -300.0D, 420.0D, 520.0D, 390.0D, 43);
		double swamp = regionMask(x, z, 1260.0D, 610.0D, 520.0D, 430.0D, 79);
		double transitionPlains = smoothstep(-0.18D, 0.72D, plains);
		double transitionFlower = smoothstep(-0.20D, 0.72D, flowerMeadow);
		double transitionSwamp = smoothstep(-0.18D, 0.70D, swamp);
		// min(t, 1 - t) peaks at 0.5 when t is 0.5 and is 0 at either end, so wideTransition is at
		// most 0.5 and marks the middle of each region's edge.
		double wideTransition = Math.max(Math.min(transitionPlains, 1.0D - transitionPlains),
				Math.max(Math.min(transitionFlower, 1.0D - transitionFlower),
						Math.min(transitionSwamp, 1.0D - transitionSwamp)));
		// Lakes and rivers can reach 1; mountains count at 35 percent.
		double specialtyTransition =
				Math.max(lakeMask, Math.max(riverMask, mountainMask * 0.35D));
		return Math.clamp(Math.max(wideTransition, specialtyTransition), 0.0D, 1.0D);
	}

	private static ContinentalField continentalField(int x, int z) {
		// raw is only reported in TerrainSample; continentalness derives from the warped field.
		double raw = rawContinentalField(x, z);
		// Two-octave warp of up to 327 blocks in x and 301 in z; it must stay identical to the
		// warp in finalMainlandContinentalValue.
		double warpX = x + valueNoise(x + 1117, z - 643, 1050) * 245.0D
				+ valueNoise(x - 317, z + 829, 430) * 82.0D;
		double warpZ = z + valueNoise(x - 941, z + 367, 980) * 225.0D
				+ valueNoise(x + 719, z - 521, 390) * 76.0D;
		double warped = rawContinentalField(warpX, warpZ);
		double mainland = mainlandContinentalValue(x, z, warpX, warpZ, warped);
		// Island influence 0 maps to -0.32, the ocean cutoff in regionAt and the lower edge of
		// islandMask; max lets islands override mainland water.
		double remoteIslands = remoteIslandInfluence(x, z) * 1.20D - 0.32D;
		double continentalness = Math.clamp(Math.max(mainland, remoteIslands), -1.0D, 1.0D);
		double islandMask = smoothstep(-0.32D, 0.04D, continentalness);
		// Curvature costs four extra mainland evaluations, so it is computed only where
		// |continentalness| < 0.58 and left 0 elsewhere.
		double curvature =
				Math.abs(continentalness) < 0.58D
						? coastlineCurvature(x, z, continentalness)
						: 0.0D;
		return new ContinentalField(raw, warped, mainland, continentalness, islandMask, curvature);
	}

	private static double mainlandContinentalValue(double x, double z, double warpX, double warpZ,
			double warped) {
		// Six rotated Gaussians, three raising and three lowering land, reshape the superellipse
		// at the warped position.
		double mainlandInfluence = regionalField(warpX, warpZ, 1720.0D, 160.0D, 720.0D, 300.0D, 0.28D) * 0.62D
				+ regionalField(warpX, warpZ, -1220.0D, 1520.0D, 660.0D, 350.0D, 0.78D) * 0.40D
				+ regionalField(warpX, warpZ, 380.0D, -1720.0D, 760.0D, 390.0D, -0.18D) * 0.28D
				- regionalField(warpX, warpZ, 1040.0D, -1280.0D, 620.0D, 440.0D, -0.58D) * 0.68D
				- regionalField(warpX, warpZ, 330.0D, 1690.0D, 610.0D, 430.0D, 0.12D) * 0.64D
				- regionalField(warpX, warpZ, -1760.0D, 180.0D, 430.0D, 650.0D, -0.22D) * 0.50D;
		// Three noise octaves of falling amplitude, 0.200, 0.095 and 0.026, then roughen the
		// outline.
		double erosion = valueNoise(warpX + 503.0D, warpZ - 887.0D, 540) * 0.200D;
		double coastline = valueNoise(warpX - 211.0D, warpZ + 179.0D, 185) * 0.095D;
		double detail = valueNoise(warpX + 71.0D, warpZ - 41.0D, 68) * 0.026D;
		return warped + mainlandInfluence + erosion + coastline + detail;
	}

	private static double rawContinentalField(double x, double z) {
		// Superellipse centered at (-80, 20) with radii 2020 by 1860; 5.15 at the center, 0 on the
		// boundary, negative outside. x = 1940, z = 20 gives distance 1 and value 0.
		double normalizedX = (x + 80.0D) / 2020.0D;
		double normalizedZ = (z - 20.0D) / 1860.0D;
		double exponent = 2.18D;
		double distance = Math.pow(
				Math.pow(Math.abs(normalizedX), exponent) + Math.pow(Math.abs(normalizedZ), exponent),
				1.0D / exponent);
		return (1.0D - distance) * 5.15D;
	}

	private static double regionalField(double x, double z, double centerX, double centerZ,
			double radiusX, double radiusZ, double rotation) {
		// Rotates the offset by rotation radians into local axes and scales by the radii; 1 at the
		// center, exp(-1.65), about 0.19, at one local radius.
		double dx = x - centerX;
		double dz = z - centerZ;
		double cosine = Math.cos(rotation);
		double sine = Math.sin(rotation);
		double localX = (dx * cosine + dz * sine) / radiusX;
		double localZ = (-dx * sine + dz * cosine) / radiusZ;
		return Math.exp(-(localX * localX + localZ * localZ) * 1.65D);
	}

	/**
	 * Discrete Laplacian of the mainland continental field around the given center value,
	 * normalized and clamped to [-1, 1].
	 */
	private static double coastlineCurvature(int x, int z, double continentalness) {
		// Neighbours 24 blocks away are compared with the passed center value, which in
		// continentalField includes remote-island influence.
		int step = 24;
		double east = finalMainlandContinentalValue(x + step, z);
		double west = finalMainlandContinentalValue(x - step, z);
		double south = finalMainlandContinentalValue(x, z + step);
		double north = finalMainlandContinentalValue(x, z - step);
		double laplacian = east + west + south + north - 4.0D * continentalness;
		// A Laplacian of 0.0275 gives 0.5; anything beyond ±0.055 clamps.
		return Math.clamp(laplacian / 0.055D, -1.0D, 1.0D);
	}

	/** Mainland continental value at a block, without remote-island influence. */
	private static double finalMainlandContinentalValue(int x, int z) {
		// Must match continentalField's warp exactly so this equals ContinentalField.mainlandValue
		// and the cached shoreline agrees with mainlandShoreDistance's zero test.
		double warpX = x + valueNoise(x + 1117, z - 643, 1050) * 245.0D
				+ valueNoise(x - 317, z + 829, 430) * 82.0D;
		double warpZ = z + valueNoise(x - 941, z + 367, 980) * 225.0D
				+ valueNoise(x + 719, z - 521, 390) * 76.0D;
		return mainlandContinentalValue(x, z, warpX, warpZ, rawContinentalField(warpX, warpZ));
	}

	private static MountainField mountainField(int x, int z, double erosion, double peaksValleys) {
		// Larger of two noisy ellipses around (-1120, -520) and (-520, -1250); smoothstep turns it
		// into regionMask.
		double mountainPotential = Math.max(
				ellipse(x, z, -1120.0D, -520.0D, 820.0D, 920.0D) + valueNoise(x + 117, z - 301, 420) * 0.240D,
				ellipse(x, z, -520.0D, -1250.0D, 560.0D, 680.0D) + valueNoise(x - 211, z + 179, 360) * 0.190D * 0.78D);
		double regionMask = smoothstep(-0.28D, 0.62D, mountainPotential);

		// A separate warp of up to 187 blocks in x and 168 in z bends the ranges, valleys, passes
		// and peaks.
		double warpX = x + valueNoise(x + 1521, z - 277, 720) * 145.0D
				+ valueNoise(x - 233, z + 941, 235) * 42.0D;
		double warpZ = z + valueNoise(x - 811, z + 593, 680) * 130.0D
				+ valueNoise(x + 607, z - 419, 210) * 38.0D;
		double mainSpine = pathField(MAIN_MOUNTAIN_RANGE, warpX, warpZ, 205.0D);
		double northBranch = pathField(NORTHERN_MOUNTAIN_BRANCH, warpX, warpZ, 165.0D) * 0.78D;
		double westBranch = pathField(WESTERN_MOUNTAIN_BRANCH, warpX, warpZ, 145.0D) * 0.67D;
		// Branches are scaled below the main spine and combined by max, so overlaps do not stack.
		double ranges = Math.max(mainSpine, Math.max(northBranch, westBranch));
		// Ridge strength varies from 0.62 to 1 along the ranges; erosionLimit falls from 1 at
		// erosion 0 to 0.60 at erosion 1.
		double ridgeLengthNoise = 0.62D + 0.38D
				* (1.0D - Math.abs(valueNoise(warpX + 23.0D, warpZ - 77.0D, 175)));
		double erosionLimit = 0.60D + 0.40D * (1.0D - erosion);
		double ridgeField = Math.clamp(regionMask * ranges * ridgeLengthNoise * erosionLimit,
				0.0D, 1.0D);
		double spurCarrier = pathField(INNER_MOUNTAIN_SPUR, warpX, warpZ, 118.0D);
		double spurField = regionMask * spurCarrier * (0.65D + 0.35D * ridgeLengthNoise)
				* erosionLimit;

		double uValley = pathField(WESTERN_U_VALLEY, warpX, warpZ, 185.0D) * 0.90D;
		double vGorge = pathField(NORTHERN_V_GORGE, warpX, warpZ, 82.0D) * 0.72D;
		// Rounded because normalizedNoise takes block coordinates.
		double cutVisibility = 0.72D + 0.28D * normalizedNoise((int) Math.round(warpX + 311.0D),
				(int) Math.round(warpZ - 127.0D), 260);
		// Valleys deepen with erosion, the opposite of ridges, scaling from 0.72 at erosion 0 to 1
		// at erosion 1.
		double valleyField =
				Math.clamp(regionMask * Math.max(uValley, vGorge) * cutVisibility
						* (0.72D + 0.28D * erosion), 0.0D, 1.0D);

		double passField = Math.max(
				regionalField(warpX, warpZ, -1010.0D, -390.0D, 135.0D, 105.0D, 0.15D),
				regionalField(warpX, warpZ, -760.0D, -1010.0D, 120.0D, 90.0D, -0.35D))
				* regionMask;
		double namedRidges = Math.max(
				regionalField(warpX, warpZ, -1130.0D, -560.0D, 205.0D, 225.0D, 0.18D),
				Math.max(
						regionalField(warpX, warpZ, -860.0D, -920.0D, 155.0D, 180.0D, -0.32D),
						Math.max(
								regionalField(warpX, warpZ, -1430.0D, -430.0D, 145.0D, 165.0D, 0.60D),
								regionalField(warpX, warpZ, -690.0D, -1260.0D, 115.0D, 135.0D, -0.18D))));
		// Unwarped coordinates keep this peak at a fixed spot while the warped peaks move.
		double originalPeak =
				regionalField(x, z, -1130.0D, -560.0D, 205.0D, 225.0D, 0.18D) * 0.92D;
		double peakCarrier = Math.max(namedRidges, originalPeak);
		double peakNoise = 0.58D + 0.42D
				* (1.0D - Math.abs(valueNoise(warpX - 117.0D, warpZ + 83.0D, 92)));
		// Peaks appear only where peaksValleys exceeds 0.43 and reach full strength at 0.86.
		double sharpCutoff = smoothstep(0.43D, 0.86D, peaksValleys);
		double peakField = Math.clamp(regionMask * peakCarrier * sharpCutoff * peakNoise
				* (0.68D + 0.32D * (1.0D - erosion)), 0.0D, 1.0D);

		// regionMask counts at 32 percent so the whole region registers presence away from ridges;
		// pass and valley fields do not contribute.
		double presenceMask = Math.max(regionMask * 0.32D, Math.max(ridgeField, Math.max(spurField, peakField)));
		return new MountainField(regionMask, ridgeField, valleyField, spurField, passField, peakField,
				Math.clamp(presenceMask, 0.0D, 1.0D));
	}

	private static double pathField(Point[] points, double x, double z, double baseWidth) {
		// smoothMin rounds distances where segments meet so joints leave no crease; full strength
		// within 0.30 widths and 0 past 1.28, so baseWidth 205 at 61.5 blocks gives 1.
		double nearest = Double.POSITIVE_INFINITY;
		for (int index = 0; index + 1 < points.length; index++) {
			double segmentDistance =
					distanceToSegment(x, z, points[index], points[index + 1]) / baseWidth;
			nearest = smoothMin(nearest, segmentDistance, 0.10D);
		}
		return Math.clamp(1.0D - smoothstep(0.30D, 1.28D, nearest), 0.0D, 1.0D);
	}

	private static double peaksValleys(int x, int z) {
		// Ridged noise 1 - |n| peaks where the noise crosses zero, giving sharp crests.
		double majorRidges = 1.0D - Math.abs(valueNoise(x - 170, z + 90, 380));
		double secondaryRidges = 1.0D - Math.abs(valueNoise(x + 31, z - 71, 145));
		return Math.clamp(majorRidges * 0.72D + secondaryRidges * 0.28D, 0.0D, 1.0D);
	}

	private static RiverField riverField(int x, int z) {
		RiverField mainRiver = channelField(UPPER_RIVER, x, z, 34.0D, 58.0D);
		RiverField lowerRiver = channelField(LOWER_RIVER, x, z, 44.0D, 68.0D);
		RiverField southRiver = channelField(SOUTH_RIVER, x, z, 28.0D, 45.0D);
		RiverField northDeltaBranch =
				channelField(LOWER_DELTA_NORTH, x, z, 20.0D, 52.0D);
		RiverField southDeltaBranch =
				channelField(LOWER_DELTA_SOUTH, x, z, 18.0D, 48.0D);
		RiverField marshBranch =
				channelField(SOUTH_DELTA_BRANCH, x, z, 16.0D, 38.0D);
		return maxRiverField(mainRiver, lowerRiver, southRiver, northDeltaBranch, southDeltaBranch,
				marshBranch);
	}

	private static RiverField maxRiverField(RiverField... fields) {
		// Valley and channel maxima are taken independently and may come from different rivers.
		double valley = 0.0D;
		double channel = 0.0D;
		for (RiverField field : fields) {
			valley = Math.max(valley, field.valleyMask());
			channel = Math.max(channel, field.channelMask());
		}
		return new RiverField(valley, channel);
	}

	private static RiverField channelField(Point[] points, int x, int z, double startWidth,
			double endWidth) {
		// A warp of up to 34 blocks lets rivers wander off their polylines.
		double warpX = x + valueNoise(x + 413, z - 271, 280) * 34.0D;
		double warpZ = z + valueNoise(x - 197, z + 337, 240) * 34.0D;
		double nearest = Double.POSITIVE_INFINITY;
		double valleyNearest = Double.POSITIVE_INFINITY;
		for (int index = 0; index + 1 < points.length; index++) {
			// Width uses each segment's midpoint; UPPER_RIVER has five segments, so segment 0 has
			// progress 0.1 and width 34 + 24 * 0.1 = 36.4.
			double progress = (index + 0.5D) / (points.length - 1.0D);
			double width = startWidth + (endWidth - startWidth) * progress;
			double distance =
					distanceToSegment(warpX, warpZ, points[index], points[index + 1]);
			nearest = smoothMin(nearest, distance / width, 0.12D);
			// Valleys use 3.25 times the channel width, so they spread well beyond the channel.
			valleyNearest = smoothMin(valleyNearest, distance / (width * 3.25D), 0.12D);
		}
		// meander shifts the normalized distance by up to ±0.13; the channel is full within 0.66
		// widths and ends at 1.30.
		double meander = valueNoise(x + 77, z - 33, 120) * 0.13D;
		double channel =
				Math.clamp(1.0D - smoothstep(0.66D, 1.30D, nearest - meander), 0.0D, 1.0D);
		double valley =
				Math.clamp(1.0D - smoothstep(0.58D, 1.18D, valleyNearest - meander), 0.0D, 1.0D);
		return new RiverField(valley, channel);
	}

	private static double lakePotential(int x, int z) {
		// Centered at (245, -245), beside the upper river's last point (250, -245); two noise
		// octaves add up to ±0.22.
		return ellipse(x, z, 245.0D, -245.0D, 430.0D, 315.0D)
				+ valueNoise(x + 40, z - 20, 150) * 0.18D
				+ valueNoise(x - 140, z + 80, 64) * 0.04D;
	}

	public static RemoteIslandType remoteIslandAt(int x, int z) {
		// Only positive shape values count, so null means no island covers the column; strict >
		// keeps the earlier-listed type on a tie.
		RemoteIslandType best = null;
		double bestInfluence = 0.0D;
		for (RemoteIslandType type : RemoteIslandType.values()) {
			double influence = remoteIslandShape(type, x, z);
			if (influence > bestInfluence) {
				best = type;
				bestInfluence = influence;
			}
		}
		return best;
	}

	private static double remoteIslandInfluence(int x, int z) {
		// Any finite shape value replaces the start; far from all islands the result is strongly
		// negative.
		double maximum = -Double.MAX_VALUE;
		for (RemoteIslandType type : RemoteIslandType.values()) {
			maximum = Math.max(maximum, remoteIslandShape(type, x, z));
		}
		return maximum;
	}

	private static double remoteIslandShape(RemoteIslandType type, int x, int z) {
		return switch (type) {
		// Positive on land, negative in water; unions use max, and min with a negated ellipse cuts
		// bays and pools, since inside the cut ellipse its negation is negative and wins.
		case WHITE -> Math.max(
				organicEllipse(x, z, type.centerX() + 5, type.centerZ() - 5, 60.0D, 47.0D, 3, 0.45D, 0.070D),
				ellipse(x, z, type.centerX() - 22, type.centerZ() + 35, 27.0D, 31.0D));
		case MUSHROOM -> {
			double mainBody = organicEllipse(x, z, type.centerX() - 20, type.centerZ(),
					94.0D, 101.0D, 4, 1.15D, 0.080D);
			double southLobe = ellipse(x, z, type.centerX() + 54, type.centerZ() + 20, 61.0D, 66.0D);
			double bay = ellipse(x, z, type.centerX() + 58, type.centerZ() - 47, 36.0D, 29.0D) * 1.15D;
			yield Math.min(Math.max(mainBody, southLobe), -bay);
		}
		case PALE -> {
			double mainBody = organicEllipse(x, z, type.centerX(), type.centerZ(),
					230.0D, 190.0D, 5, 0.25D, 0.090D);
			double wingA = ellipse(x, z, type.centerX() + 130, type.centerZ() + 120, 141.0D, 102.0D);
			double wingB = ellipse(x, z, type.centerX() - 100, type.centerZ() - 140, 151.0D, 103.0D);
			double sandbar = ellipse(x, z, type.centerX() + 188, type.centerZ() - 18,
					69.0D, 57.0D) * 1.10D;
			yield Math.min(Math.max(mainBody, Math.max(wingA, wingB)), -sandbar);
		}
		case CHERRY_ARCHIPELAGO -> {
			// The archipelago uses absolute coordinates, not the type's center.
			double breeding = ellipse(x, z, 4100.0D, 3200.0D, 68.0D, 56.0D);
			double north = ellipse(x, z, 3980.0D, 3150.0D, 36.0D, 31.0D);
			double east = ellipse(x, z, 4220.0D, 3250.0D, 39.0D, 33.0D);
			double south = ellipse(x, z, 4100.0D, 3330.0D, 34.0D, 29.0D);
			double northeast = ellipse(x, z, 4220.0D, 3130.0D, 31.0D, 27.0D);
			yield Math.max(breeding, Math.max(north, Math.max(east, Math.max(south, northeast))));
		}
		case SNOW -> organicEllipse(x, z, type.centerX(), type.centerZ(),
				205.0D, 185.0D, 6, 0.72D, 0.100D);
		case DESERT -> {
			double duneSea = organicEllipse(x, z, type.centerX() - 8, type.centerZ() + 5,
					178.0D, 153.0D, 4, 1.80D, 0.080D);
			double seasonalPool = ellipse(x, z, type.centerX() + 92, type.centerZ() - 68,
					78.0D, 63.0D) * 1.12D;
			yield Math.min(duneSea, -seasonalPool);
		}
		};
	}

	private static double remoteIslandBoundaryDistance(RemoteIslandType type, double x, double z) {
		// Plain ellipses without organic wobble or the bay, sandbar and pool cut-outs; several use
		// larger radii than the shapes, such as 66 by 53 against 60 by 47 for WHITE.
		return switch (type) {
		case WHITE -> Math.min(
				ellipseBoundaryDistance(x, z, type.centerX() + 5, type.centerZ() - 5, 66.0D, 53.0D),
				ellipseBoundaryDistance(x, z, type.centerX() - 22, type.centerZ() + 35, 27.0D, 31.0D));
		case MUSHROOM -> {
			double mainBody = ellipseBoundaryDistance(
					x, z, type.centerX() - 20, type.centerZ(), 103.0D, 111.0D);
			double southLobe = ellipseBoundaryDistance(
					x, z, type.centerX() + 54, type.centerZ() + 20, 61.0D, 66.0D);
			yield Math.min(mainBody, southLobe);
		}
		case PALE -> Math.min(
				ellipseBoundaryDistance(x, z, type.centerX(), type.centerZ(), 252.0D, 209.0D),
				Math.min(
						ellipseBoundaryDistance(x, z, type.centerX() + 130, type.centerZ() + 120, 141.0D, 102.0D),
						ellipseBoundaryDistance(x, z, type.centerX() - 100, type.centerZ() - 140, 151.0D, 103.0D)));
		case CHERRY_ARCHIPELAGO -> Math.min(
				ellipseBoundaryDistance(x, z, 4100.0D, 3200.0D, 68.0D, 56.0D),
				Math.min(
						ellipseBoundaryDistance(x, z, 3980.0D, 3150.0D, 36.0D, 31.0D),
						Math.min(
								ellipseBoundaryDistance(x, z, 4220.0D, 3250.0D, 39.0D, 33.0D),
								Math.min(
										ellipseBoundaryDistance(x, z, 4100.0D, 3330.0D, 34.0D, 29.0D),
										ellipseBoundaryDistance(x, z, 4220.0D, 3130.0D, 31.0D, 27.0D)))));
		case SNOW -> ellipseBoundaryDistance(x, z, type.centerX(), type.centerZ(),
				230.0D, 208.0D);
		case DESERT -> ellipseBoundaryDistance(x, z, type.centerX() - 8, type.centerZ() + 5,
				195.0D, 168.0D);
		};
	}

	private static double ellipseBoundaryDistance(double x, double z,
			double centerX, double centerZ, double radiusX, double radiusZ) {
		double dx = x - centerX;
		double dz = z - centerZ;
		// Scales the straight-line distance to the center by the fraction beyond the boundary; for
		// a circle of radius 10 and a point 20 away, 20 * (1 - 1/2) = 10.
		double thresholdRadius = Math.hypot(dx / radiusX, dz / radiusZ);
		if (thresholdRadius <= 1.0D) {
			return 0.0D;
		}
		return Math.hypot(dx, dz) * (1.0D - 1.0D / thresholdRadius);
	}

	private static double organicEllipse(int x, int z, double centerX, double centerZ,
			double radiusX, double radiusZ, int lobes, double phase, double wave) {
		double normalizedX = (x - centerX) / radiusX;
		double normalizedZ = (z - centerZ) / radiusZ;
		double angle = Math.atan2(normalizedZ, normalizedX);
		double distance = Math.hypot(normalizedX, normalizedZ);
		// Two sine waves, lobes and lobes + 2 times per turn, move the boundary radius; wave 0.1
		// shifts it by up to about 14.5 percent.
		double harmonic = 1.0D + Math.sin(angle * lobes + phase) * wave
				+ Math.sin(angle * (lobes + 2) - phase * 0.7D) * wave * 0.45D;
		// phase also offsets the noise sampling, so islands with different phases get different
		// edge noise.
		double boundaryNoise = valueNoise(x + (int) (phase * 997.0D), z - (int) (phase * 613.0D),
				48) * wave * 0.32D;
		return 1.0D - distance * distance / (harmonic * harmonic) + boundaryNoise;
	}

	private static double winterMask(int x, int z) {
		// Positive inside an ellipse around (-1210, -650), widened or narrowed by noise of up to
		// ±0.34.
		return ellipse(x, z, -1210.0D, -650.0D, 620.0D, 690.0D)
				+ valueNoise(x + 211, z - 97, 220) * 0.34D;
	}

	private static double regionMask(int x, int z, double centerX, double centerZ, double radiusX,
			double radiusZ, int salt) {
		// salt offsets the noise sampling so regions with different salts get uncorrelated edges.
		return ellipse(x, z, centerX, centerZ, radiusX, radiusZ)
				+ valueNoise(x + salt * 17, z - salt * 23, 230) * 0.34D
				+ valueNoise(x - salt * 31, z + salt * 11, 95) * 0.10D;
	}

	private static double ellipse(int x, int z, double centerX, double centerZ, double radiusX,
			double radiusZ) {
		// 1 at the center, 0 on the edge, negative outside; halfway to the edge along x gives
		// 0.75.
		double dx = (x - centerX) / radiusX;
		double dz = (z - centerZ) / radiusZ;
		return 1.0D - dx * dx - dz * dz;
	}

	private static double normalizedNoise(int x, int z, int scale) {
		return (valueNoise(x, z, scale) + 1.0D) * 0.5D;
	}

	private static double valueNoise(int x, int z, int scale) {
		return valueNoise((double) x, (double) z, scale);
	}

	private static double valueNoise(double x, double z, int scale) {
		// Lattice spacing is scale blocks; blending four corner hashes with smoothCurve weights
		// keeps the result within the corner range and exactly at the hash on lattice points.
		double scaledX = x / scale;
		double scaledZ = z / scale;
		int minX = (int) Math.floor(scaledX);
		int minZ = (int) Math.floor(scaledZ);
		double weightX = smoothCurve(scaledX - minX);
		double weightZ = smoothCurve(scaledZ - minZ);
		double top = lerp(hash(minX, minZ), hash(minX + 1, minZ), weightX);
		double bottom = lerp(hash(minX, minZ + 1), hash(minX + 1, minZ + 1), weightX);
		return lerp(top, bottom, weightZ);
	}

	private static double hash(int x, int z) {
		// Mixes both lattice coordinates with multiplies and xor-shifts; the top 53 bits become a
		// double in [0, 1), then rescaled to [-1, 1).
		long value = x * 7146057691288625177L ^ z * -7046029254386353131L ^ 0xa11a7e5a5eedL;
		value ^= value >>> 27;
		value *= -7723592293110705685L;
		value ^= value >>> 31;
		return ((value >>> 11) * 0x1.0p-53) * 2.0D - 1.0D;
	}

	private static double smoothCurve(double value) {
		// Quintic 6t^5 - 15t^4 + 10t^3 has zero slope and curvature at 0 and 1, so lattice cell
		// edges show no kinks.
		return value * value * value * (value * (value * 6.0D - 15.0D) + 10.0D);
	}

	private static double smoothstep(double edge0, double edge1, double value) {
		// A value halfway between the edges gives 0.5; values outside give 0 or 1.
		double normalized = Math.clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
		return normalized * normalized * (3.0D - 2.0D * normalized);
	}

	private static double smoothMin(double left, double right, double smoothness) {
		// Callers start at POSITIVE_INFINITY, and without these guards the blend arithmetic would
		// produce NaN on the first pass.
		if (!Double.isFinite(left)) {
			return right;
		}
		if (!Double.isFinite(right)) {
			return left;
		}
		// Equal inputs 0.5 and 0.5 with smoothness 0.1 give 0.5 - 0.1 * 0.25 = 0.475; once the
		// inputs differ by at least smoothness, the smaller is returned exactly.
		double blend =
				Math.clamp(0.5D + 0.5D * (right - left) / smoothness, 0.0D, 1.0D);
		return lerp(right, left, blend)
				- smoothness * blend * (1.0D - blend);
	}

	private static double lerp(double start, double end, double delta) {
		return start + (end - start) * delta;
	}

	private static double distanceToSegment(double x, double z, Point start, Point end) {
		double deltaX = end.x - start.x;
		double deltaZ = end.z - start.z;
		double squaredLength = deltaX * deltaX + deltaZ * deltaZ;
		// The projection is clamped to [0, 1], so points past either end measure to that endpoint;
		// a zero-length segment measures to its start.
		double projection = squaredLength == 0.0D ? 0.0D : Math.clamp(
				((x - start.x) * deltaX + (z - start.z) * deltaZ) / squaredLength, 0.0D, 1.0D);
		double nearestX = start.x + deltaX * projection;
		double nearestZ = start.z + deltaZ * projection;
		return Math.hypot(x - nearestX, z - nearestZ);
	}

	private static Point[] buildMainlandShoreline() {
		Point[] points = new Point[MAINLAND_SHORE_SEGMENTS];
		for (int index = 0; index < points.length; index++) {
			double angle = Math.PI * 2.0D * index / points.length;
			double directionX = Math.cos(angle);
			double directionZ = Math.sin(angle);
			double landRadius = 0.0D;
			double waterRadius = MAINLAND_SHORE_SEARCH_RADIUS;
			// Bisection keeps landRadius where the mainland value reaches the threshold and
			// waterRadius where it does not.
			for (int iteration = 0; iteration < 18; iteration++) {
				double radius = (landRadius + waterRadius) * 0.5D;
				int x = (int) Math.round(directionX * radius);
				int z = (int) Math.round(directionZ * radius);
				if (finalMainlandContinentalValue(x, z) >= MAINLAND_SHORE_CONTINENTALNESS) {
					landRadius = radius;
				} else {
					waterRadius = radius;
				}
			}
			// The ray is then rescanned with full samples so the vertex sits at the visible dry
			// edge; a coarse pass within 160 blocks of the bisection radius finds the outermost
			// column above sea level.
			double visibleDryLandRadius = landRadius;
			boolean hasLandfallCorridor = false;
			int dryCoastSearchStart = Math.max(0, (int) Math.floor(landRadius) - 160);
			int dryCoastSearchEnd = (int) Math.ceil(landRadius) + 160;
			int outermostCoarseDryLandSample = -1;
			for (int radius = dryCoastSearchStart; radius <= dryCoastSearchEnd;
					radius += MAINLAND_SHORE_REFINEMENT_STEP) {
				int x = (int) Math.round(directionX * radius);
				int z = (int) Math.round(directionZ * radius);
				if (sample(x, z).surfaceY() > IslandLayout.SEA_LEVEL) {
					outermostCoarseDryLandSample = radius;
					hasLandfallCorridor = true;
				}
			}
			// The fine pass walks block by block from that hit up to one stride further, capped at
			// the scan end.
			if (hasLandfallCorridor) {
				int exactSearchEnd = Math.min(dryCoastSearchEnd,
						outermostCoarseDryLandSample + MAINLAND_SHORE_REFINEMENT_STEP);
				for (int radius = outermostCoarseDryLandSample; radius <= exactSearchEnd; radius++) {
					int x = (int) Math.round(directionX * radius);
					int z = (int) Math.round(directionZ * radius);
					if (sample(x, z).surfaceY() > IslandLayout.SEA_LEVEL) {
						// Place the shore half a block beyond the last dry sample.
						visibleDryLandRadius = radius + 0.5D;
					}
				}
			}
			if (!hasLandfallCorridor) {
				visibleDryLandRadius = landRadius;
			}
			points[index] = new Point(directionX * visibleDryLandRadius, directionZ * visibleDryLandRadius);
		}
		return points;
	}

	/**
	 * The JVM initializes this class on first access to POINTS, so the costly polygon is built
	 * once, lazily and under class-initialization locking.
	 */
	private static final class MainlandShorelineHolder {
		private static final Point[] POINTS = buildMainlandShoreline();
	}

	/**
	 * Every field that went into one column; component order must match the constructor call in
	 * sample.
	 */
	public record TerrainSample(IslandRegion region, CoastType coastType, double surfaceY,
			double rawContinentalness, double warpedContinentalness, double continentalness,
			double islandMask, double coastlineCurvature, double erosion, double peaksValleys,
			double localRelief, double surfaceNoise, double mountainMask,
			double mountainRegionMask, double ridgeField, double mountainValleyField, double mountainSpurField,
			double mountainPassField, double mountainPeakField, double riverValleyMask, double riverMask,
			double lakeMask, double biomeBlend) {
	}

	private record CoastField(CoastType type, double ruggedness, double wetness, double exposure) {
	}

	/**
	 * mainlandValue excludes remote islands and drives the shoreline tests; finalValue is the
	 * clamped max with island influence.
	 */
	private record ContinentalField(double rawValue, double warpedValue, double mainlandValue, double finalValue,
			double islandMask, double coastlineCurvature) {
	}

	/**
	 * Every component lies in [0, 1], which the height terms in sample rely on.
	 */
	private record MountainField(double regionMask, double ridgeField, double valleyField,
			double spurField, double passField, double peakField, double presenceMask) {
	}

	/**
	 * Both masks lie in [0, 1]; the valley mask spreads 3.25 times wider than the channel.
	 */
	private record RiverField(double valleyMask, double channelMask) {
	}

	private record Point(double x, double z) {
	}
}
