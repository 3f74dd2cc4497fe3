/*
 * Regions that IslandLayout assigns to columns. IslandBiomeSource switches over every constant, so
 * each new region needs a biome mapping there.
 */
package dev.tellenex.world;

public enum IslandRegion {
  DEEP_OCEAN,
  OCEAN,
  BEACH,
  RIVER,
  LAKE,
  PLAINS,
  FLOWER_VALLEY,
  OAK_FOREST,
  BIRCH_FOREST,
  CHERRY_GROVE,
  DESERT,
  SWAMP,
  WINTER,
  MOUNTAINS,
  JAGGED_PEAKS,
  WHITE_ISLAND,
  MUSHROOM_ISLAND,
  PALE_ISLAND,
  CHERRY_ARCHIPELAGO,
  SNOW_ISLAND,
  DESERT_ISLAND
}
