/*
 * Static checks used by the updater: the manifest signature with an Ed25519 key chosen by the
 * manifest's key id, the HTTPS rule for URLs, ordering of Fabric versions, and comparison of
 * SHA-256 hashes.
 */
package dev.tellenex.update;

import java.net.URI;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HexFormat;

import net.fabricmc.loader.api.Version;

public final class UpdateVerification {
    private UpdateVerification() {}

    public static void verifySignature(UpdateManifest manifest) throws Exception {
        verifySignature(manifest, ReleaseKeyring.require(manifest.keyId()));
    }

    public static void verifySignature(UpdateManifest manifest, PublicKey publicKey) throws Exception {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(manifest.canonicalBytes());
            if (!verifier.verify(manifest.decodedSignature())) {
                throw new SecurityException("Update manifest signature is invalid");
            }
        } catch (SecurityException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new SecurityException("Update manifest signature is invalid", exception);
        }
    }

    public static void validateHttps(URI uri) {
        // A URI without a host, such as an opaque https: URI, fails like a non-HTTPS one.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null) {
            throw new SecurityException("Update URL must use HTTPS");
        }
    }

    public static boolean newer(String current, String candidate) throws Exception {
        Version candidateVersion = Version.parse(candidate);
        Version currentVersion = Version.parse(current);
        // Equal versions are not newer, since only a strictly positive compare counts.
        return candidateVersion.compareTo(currentVersion) > 0;
    }

    public static boolean atLeast(String installed, String minimum) throws Exception {
        return Version.parse(installed).compareTo(Version.parse(minimum)) >= 0;
    }

    public static boolean hashMatches(byte[] content, String expectedHex) throws Exception {
        // parseHex throws on input with an odd length or non-hex characters.
        byte[] expected = HexFormat.of().parseHex(expectedHex);
        byte[] actual = MessageDigest.getInstance("SHA-256").digest(content);
        // isEqual compares the digests without stopping at the first differing byte.
        return MessageDigest.isEqual(expected, actual);
    }
}
