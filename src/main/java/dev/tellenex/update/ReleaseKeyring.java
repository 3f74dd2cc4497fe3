/*
 * Maps a release key ID to a pinned Ed25519 public key, stored as base64 X.509 text, for checking
 * release signatures.
 */
package dev.tellenex.update;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

public final class ReleaseKeyring {
	private static final Map<String, String> PINNED_KEYS = Map.of(
		"tellenex-release-2026-08", "MCowBQYDK2VwAyEAdY7RfR7JEQ5IO8yOTev48B1krn1LzBpQmi/K7+xL9GQ="
	);

	private ReleaseKeyring() {
	}

	public static PublicKey require(String keyId) throws GeneralSecurityException {
		String encoded = PINNED_KEYS.get(keyId);
		// An ID missing from the pinned map throws instead of returning null.
		if (encoded == null) {
			throw new GeneralSecurityException("Unknown release signing key: " + keyId);
		}
		// The key is decoded anew on every call; nothing is cached.
		return KeyFactory.getInstance("Ed25519")
			.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
	}
}
