/*
 * Produces the canonical mod list form, a SHA-256 fingerprint over a nonce, a version string and
 * that list, and a mod id taken from an entry. fingerprint normalizes the list itself, so lists
 * that differ only in order, case, whitespace or duplicates give the same digest.
 */
package dev.tellenex.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

public final class ClientIntegrityDigests {
    private ClientIntegrityDigests() {
    }

    public static List<String> normalize(List<String> mods) {
        if (mods == null) {
            return List.of();
        }
        // Entries over 128 characters are dropped before trimming, so padding counts toward the
        // limit. For example, [" Foo ", "foo", "", null, "bar"] becomes ["bar", "foo"], and at
        // most MAXIMUM_MODS entries are kept after sorting.
        return mods.stream()
                .filter(value -> value != null && !value.isBlank())
                .filter(value -> value.length() <= 128)
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .distinct()
                .sorted()
                .limit(ClientIntegrityResponsePayload.MAXIMUM_MODS)
                .toList();
    }

    public static String fingerprint(long nonce, String version, List<String> mods) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The nonce is rendered as unsigned decimal, so -1 hashes as 18446744073709551615, and
            // a zero byte separates each field so adjacent strings cannot run together.
            digest.update(Long.toUnsignedString(nonce).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(version.getBytes(StandardCharsets.UTF_8));
            for (String mod : normalize(mods)) {
                digest.update((byte) 0);
                digest.update(mod.getBytes(StandardCharsets.UTF_8));
            }
            // The result is 64 lowercase hex characters, the exact length
            // ClientIntegrityResponsePayload requires of its fingerprint.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public static String modId(String entry) {
        int separator = entry.indexOf('@');
        return (separator < 0 ? entry : entry.substring(0, separator)).toLowerCase(Locale.ROOT);
    }
}
