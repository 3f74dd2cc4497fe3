/*
 * Holds one update awaiting installation: current, staged and backup jar paths, a 64-character
 * lowercase hex hash and a non-blank target version; the constructor rejects anything else.
 */
package dev.tellenex.update;

public record PendingUpdate(String currentJar, String stagedJar, String backupJar, String expectedHash, String targetVersion) {
	public PendingUpdate {
		if (currentJar == null || stagedJar == null || backupJar == null || expectedHash == null
				|| !expectedHash.matches("[0-9a-f]{64}") || targetVersion == null || targetVersion.isBlank()) {
			throw new IllegalArgumentException("Invalid pending update");
		}
	}
}
