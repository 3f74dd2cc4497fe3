/*
 * Kinds of coastline, with NONE for no coast.
 */
package dev.tellenex.world;

public enum CoastType {
	NONE,
	SANDY_BEACH,
	ROCKY,
	CLIFF,
	GRASSY,
	MARSHY
}
