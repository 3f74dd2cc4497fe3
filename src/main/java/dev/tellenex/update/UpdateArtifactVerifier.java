/*
 * Runs the checks on a downloaded jar in a fixed order. The byte size must equal the manifest and
 * stay within the caller's limit, and the SHA-256 of the whole file must match. Every entry name
 * must then be a relative path with no parent segments, and the root fabric.mod.json must parse as
 * a JSON object whose id is tellenex and whose version equals the manifest's. The size checks come
 * before any reading, so an oversized file is never loaded into memory.
 */
package dev.tellenex.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Checks a downloaded jar before it is staged. Every refusal is a SecurityException, including a
 * file that does not open as a jar; an unreadable file throws its IOException.
 */
public final class UpdateArtifactVerifier {
    /**
     * A root fabric.mod.json larger than this is refused rather than read.
     */
    private static final int MAXIMUM_METADATA_BYTES = 1024 * 1024;

    private UpdateArtifactVerifier() {
    }

    public static void verify(Path partJar, UpdateManifest manifest, long maximumBytes) throws Exception {
        long size = Files.size(partJar);
        // Comparing with the manifest before the limit means a wrong download is reported as a
        // size mismatch even when it is also too large.
        if (size != manifest.size()) {
            throw new SecurityException("Update artifact size differs from manifest");
        }
        if (size > maximumBytes) {
            throw new SecurityException("Update artifact exceeds maximum size");
        }
        // The size is already bounded by the limit above, so the whole file can be read once.
        if (!UpdateVerification.hashMatches(Files.readAllBytes(partJar), manifest.sha256())) {
            throw new SecurityException("Update artifact SHA-256 differs from manifest");
        }
        JsonObject metadata = null;
        // Passing false turns off jar signature verification, so signatures play no part in the
        // result.
        try (JarFile jar = new JarFile(partJar.toFile(), false)) {
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Every entry is scanned even after fabric.mod.json has been found, so one unsafe
                // name anywhere refuses the whole jar.
                if (unsafeName(entry.getName())) {
                    throw new SecurityException("Update artifact contains an unsafe entry path");
                }
                // Only the root entry matches; a nested path such as
                // META-INF/jars/x/fabric.mod.json is ignored.
                if (entry.getName().equals("fabric.mod.json")) {
                    metadata = readMetadata(jar, entry);
                }
            }
        } catch (SecurityException exception) {
            throw exception;
        } catch (IOException exception) {
            // A ZipException from a file that is not a zip is an IOException, so it ends up here
            // as a refusal.
            throw new SecurityException("Update artifact is not a readable jar", exception);
        }
        if (metadata == null) {
            throw new SecurityException("Update artifact has no fabric.mod.json");
        }
        // stringField gives null for a missing or non-string id, and the constant-first equals
        // turns that into a refusal rather than a NullPointerException.
        if (!"tellenex".equals(stringField(metadata, "id"))) {
            throw new SecurityException("Update artifact is not the tellenex mod");
        }
        if (!manifest.version().equals(stringField(metadata, "version"))) {
            throw new SecurityException("Update artifact version differs from manifest");
        }
    }

    /**
     * Absolute paths (leading slash or backslash, or a drive letter) and any ".." segment are
     * refused, whichever separator they use.
     */
    private static boolean unsafeName(String name) {
        // Backslashes are folded to slashes first, so ..\x and C:\x are judged the same way as
        // ../x and C:/x.
        String normalized = name.replace('\\', '/');
        // The regex needs only a letter and a colon at the start, so a name such as a:b is refused
        // as well.
        if (normalized.isEmpty() || normalized.startsWith("/") || normalized.matches("^[A-Za-z]:.*")) {
            return true;
        }
        // Only an exact .. segment is refused; ..foo and . segments pass.
        for (String segment : normalized.split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject readMetadata(JarFile jar, ZipEntry entry) throws IOException {
        try (InputStream input = jar.getInputStream(entry);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            long total = 0;
            // The limit is counted while reading rather than taken from the entry's declared size.
            // Exactly 1048576 bytes passes, and one more byte is refused.
            for (int read; (read = input.read(buffer)) >= 0; ) {
                total += read;
                if (total > MAXIMUM_METADATA_BYTES) {
                    throw new SecurityException("Update artifact fabric.mod.json is too large");
                }
                bytes.write(buffer, 0, read);
            }
            JsonElement parsed;
            try {
                // Gson reports bad syntax with unchecked exceptions, so any RuntimeException
                // raised while parsing becomes a malformed refusal.
                parsed = JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8));
            } catch (RuntimeException exception) {
                throw new SecurityException("Update artifact fabric.mod.json is malformed", exception);
            }
            // Valid JSON that is an array, a string or null is refused, because the id and version
            // fields need an object.
            if (!parsed.isJsonObject()) {
                throw new SecurityException("Update artifact fabric.mod.json is malformed");
            }
            return parsed.getAsJsonObject();
        }
    }

    private static String stringField(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // A missing field, an object, an array, a number or a boolean all give null; only a JSON
        // string yields text.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }
}
