/*
 * Holds the protocol version number, 2, in a non-instantiable class.
 */
package dev.tellenex.update;

public final class TellenexProtocol {
	public static final int CURRENT_VERSION = 2;

	private TellenexProtocol() {
	}
}
