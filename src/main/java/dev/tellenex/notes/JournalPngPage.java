/*
 * Converts between a PNG hash and the page text that points to it, which is "png:" followed by the
 * 64-char lowercase hex hash. token throws on a bad hash, while parse returns empty for null,
 * unprefixed or invalid text.
 */
package dev.tellenex.notes;

import java.util.Optional;

public final class JournalPngPage {
    public static final String PREFIX = "png:";

    private JournalPngPage() {
    }

    public static String token(String hash) {
        if (!PngImageModel.validHash(hash)) {
            throw new IllegalArgumentException("Invalid PNG hash");
        }
        return PREFIX + hash;
    }

    public static Optional<String> parse(String pageText) {
        if (pageText == null) {
            return Optional.empty();
        }
        String directive = pageText.trim();
        if (!directive.startsWith(PREFIX)) {
            return Optional.empty();
        }
        String hash = directive.substring(PREFIX.length());
        return PngImageModel.validHash(hash) ? Optional.of(hash) : Optional.empty();
    }
}
