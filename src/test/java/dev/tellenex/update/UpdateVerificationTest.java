/*
 * Tests the three guards around a downloaded update: the manifest parser, the signature check and
 * the jar verifier. Each refusal case builds a small jar in a temporary folder and describes it
 * with a manifest computed from its own bytes. It then alters one manifest field or one jar entry,
 * so that a single check fails, and matches a phrase in the SecurityException message. The helpers
 * at the end build these jars and rebuild manifests with one field swapped.
 */
package dev.tellenex.update;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateVerificationTest {
    /**
     * One mebibyte (1,048,576 bytes). The size limit only trips where a test passes a smaller
     * limit.
     */
    private static final long LIMIT = 1024 * 1024;

    @TempDir
    Path folder;

    @Test
    void aJarMatchingTheManifestPassesAndEachMismatchIsRefused() throws Exception {
        Path good = jar("good.jar", Map.of("fabric.mod.json", metadata("tellenex", "1.2.0"), "dev/Tellenex.class", "x"));
        // The manifest is computed from good.jar itself, so its size, hash, mod id and version all
        // agree and verify must pass.
        assertDoesNotThrow(() -> UpdateArtifactVerifier.verify(good, manifest(good, "1.2.0"), LIMIT));

        UpdateManifest matching = manifest(good, "1.2.0");
        // Each line here changes one thing from the matching case: a size one byte larger, a limit
        // one byte below the real size, a hash of 64 zeros, or a version that the jar's
        // fabric.mod.json does not carry.
        assertRefused(good, withSize(matching, matching.size() + 1), LIMIT, "size differs");
        assertRefused(good, matching, matching.size() - 1, "exceeds maximum size");
        assertRefused(good, withHash(matching, "0".repeat(64)), LIMIT, "SHA-256 differs");
        assertRefused(good, manifest(good, "1.3.0"), LIMIT, "version differs");
        // Size and hash still match here, so the refusal must come from the metadata: a
        // fabric.mod.json naming another mod id, or no fabric.mod.json at all.
        Path other = jar("other.jar", Map.of("fabric.mod.json", metadata("othermod", "1.2.0")));
        assertRefused(other, manifest(other, "1.2.0"), LIMIT, "not the tellenex mod");
        Path bare = jar("bare.jar", Map.of("dev/Tellenex.class", "x"));
        assertRefused(bare, manifest(bare, "1.2.0"), LIMIT, "no fabric.mod.json");
        // Entry names that climb out with ../ or begin with / are refused even though the jar
        // otherwise matches, since extracting them would write outside the target folder.
        Path climbing = jar("climbing.jar", Map.of("fabric.mod.json", metadata("tellenex", "1.2.0"), "../../mods/evil.jar", "x"));
        assertRefused(climbing, manifest(climbing, "1.2.0"), LIMIT, "unsafe entry path");
        Path absolute = jar("absolute.jar", Map.of("fabric.mod.json", metadata("tellenex", "1.2.0"), "/etc/evil", "x"));
        assertRefused(absolute, manifest(absolute, "1.2.0"), LIMIT, "unsafe entry path");
        // A plain text file gets a matching size and hash but cannot be opened as a zip, which is
        // a refusal of its own.
        Path text = folder.resolve("text.jar");
        Files.writeString(text, "not a jar");
        assertRefused(text, manifest(text, "1.2.0"), LIMIT, "not a readable jar");
    }

    @Test
    void aManifestNotSignedByThePinnedReleaseKeyIsRefused() throws Exception {
        Path good = jar("good.jar", Map.of("fabric.mod.json", metadata("tellenex", "1.2.0")));
        // The manifest keeps the key id that manifest() sets, together with its unmade signature,
        // and verifySignature must reject it with this exact message.
        UpdateManifest unsigned = manifest(good, "1.2.0");

        SecurityException refused = assertThrows(SecurityException.class, () -> UpdateVerification.verifySignature(unsigned));
        assertEquals("Update manifest signature is invalid", refused.getMessage());
        // An unknown key id fails with a GeneralSecurityException, a different outcome from the
        // bad-signature case above.
        UpdateManifest unknownKey = new UpdateManifest(1, "tellenex", "stable", "1.2.0", 2, "26.1", "0.18.0", "0.140.0",
                unsigned.url(), unsigned.size(), unsigned.sha256(), unsigned.publishedAt(), "someone-elses-key", unsigned.signature());
        assertThrows(GeneralSecurityException.class, () -> UpdateVerification.verifySignature(unknownKey));
    }

    @Test
    void aManifestWithAnotherModIdOrABadHashDoesNotParse() {
        // Only the mod id and the sha256 are left as %s placeholders, so each case differs from
        // the others in those two fields alone.
        String json = """
                {"schema": 1, "modId": "%s", "channel": "stable", "version": "1.2.0", "protocolVersion": 2,
                 "minecraft": "26.1", "minimumLoader": "0.18.0", "minimumFabricApi": "0.140.0",
                 "url": "https://localhost/tellenex.jar", "size": 10, "sha256": "%s",
                 "publishedAt": "2026-01-01T00:00:00Z", "keyId": "tellenex-release-2026-08", "signature": "AAAA"}""";

        // Sixty-four lowercase hex digits parse, the form HexFormat.of() produces in manifest();
        // the same length in uppercase is refused.
        assertDoesNotThrow(() -> UpdateManifest.parse(json.formatted("tellenex", "a".repeat(64))));
        assertThrows(IllegalArgumentException.class, () -> UpdateManifest.parse(json.formatted("othermod", "a".repeat(64))));
        assertThrows(IllegalArgumentException.class, () -> UpdateManifest.parse(json.formatted("tellenex", "A".repeat(64))));
    }

    /**
     * Requires a SecurityException whose message contains the reason phrase; if verify passes or
     * throws another type, the test fails.
     */
    private static void assertRefused(Path jar, UpdateManifest manifest, long limit, String reason) {
        SecurityException refused = assertThrows(SecurityException.class, () -> UpdateArtifactVerifier.verify(jar, manifest, limit));
        assertTrue(refused.getMessage().contains(reason), refused.getMessage() + " should say " + reason);
    }

    /**
     * Writes each map entry as one jar entry of UTF-8 bytes, with no META-INF manifest. Closing
     * the streams writes the zip central directory, so the file is complete before its path is
     * returned.
     */
    private Path jar(String name, Map<String, String> entries) throws IOException {
        Path jar = folder.resolve(name);
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return jar;
    }

    /**
     * The id and version are spliced into the JSON without escaping, so they must not contain
     * quotes.
     */
    private static String metadata(String id, String version) {
        return "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"" + version + "\"}";
    }

    /** A manifest describing the file as it is, under the pinned key id with a signature nobody made. */
    static UpdateManifest manifest(Path jar, String version) throws Exception {
        // Reads the whole jar, so the size is its byte count and the SHA-256 is its lowercase hex
        // digest.
        byte[] bytes = Files.readAllBytes(jar);
        return new UpdateManifest(1, "tellenex", "stable", version, 2, "26.1", "0.18.0", "0.140.0",
                "https://localhost/tellenex-" + version + ".jar", bytes.length,
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                "2026-01-01T00:00:00Z", "tellenex-release-2026-08", Base64.getEncoder().encodeToString(new byte[64]));
    }

    /**
     * Copies every field except the size. Schema and protocol version are written as 1 and 2
     * rather than read from the source manifest.
     */
    private static UpdateManifest withSize(UpdateManifest manifest, long size) {
        return new UpdateManifest(1, manifest.modId(), manifest.channel(), manifest.version(), 2, manifest.minecraft(),
                manifest.minimumLoader(), manifest.minimumFabricApi(), manifest.url(), size, manifest.sha256(),
                manifest.publishedAt(), manifest.keyId(), manifest.signature());
    }

    /**
     * The same copy as withSize, except that only the sha256 field changes.
     */
    private static UpdateManifest withHash(UpdateManifest manifest, String sha256) {
        return new UpdateManifest(1, manifest.modId(), manifest.channel(), manifest.version(), 2, manifest.minecraft(),
                manifest.minimumLoader(), manifest.minimumFabricApi(), manifest.url(), manifest.size(), sha256,
                manifest.publishedAt(), manifest.keyId(), manifest.signature());
    }
}
