package dev.tellenex.update;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Standalone program that swaps the mod jar after the server process has exited. It runs from a
 * folder holding only this class file, so it uses the JDK alone and declares no nested,
 * anonymous or lambda classes. Everything it does is logged to standard output.
 */
public final class UpdaterHelper {
    /**
     * The server must have exited within this time, or the jar it may still hold is left alone.
     */
    private static final long PROCESS_EXIT_TIMEOUT_SECONDS = 300L;
    /**
     * Replacing can fail briefly while the old process's file handles are released.
     */
    private static final int REPLACE_ATTEMPTS = 10;
    private static final long REPLACE_RETRY_MILLIS = 500L;

    private UpdaterHelper() {
    }

    /**
     * Arguments: pid, current jar, staged jar, backup jar, expected SHA-256, pending file, applied
     * file, target version. Exits with 0 after a successful swap and 1 otherwise.
     */
    public static void main(String[] arguments) {
        if (arguments.length != 8) {
            log("Expected 8 arguments but got " + arguments.length);
            System.exit(1);
            return;
        }
        int status;
        try {
            status = run(Long.parseLong(arguments[0]), Path.of(arguments[1]), Path.of(arguments[2]),
                    Path.of(arguments[3]), arguments[4], Path.of(arguments[5]), Path.of(arguments[6]), arguments[7]);
        } catch (Exception exception) {
            log("Update failed: " + exception);
            status = 1;
        }
        System.exit(status);
    }

    /**
     * Returns the exit status; the current jar is only touched after the staged one has passed
     * its hash check, and any failure after the backup puts the backup back.
     */
    static int run(long pid, Path currentJar, Path stagedJar, Path backupJar, String expectedHash,
                   Path pendingPath, Path appliedPath, String targetVersion) throws Exception {
        log("Waiting for process " + pid + " to exit before applying Tellenex " + targetVersion);
        if (!waitForExit(pid)) {
            log("Process " + pid + " is still running; the update is not applied");
            return 1;
        }
        // A pending file removed in the meantime means the update was cleared.
        if (!Files.isRegularFile(pendingPath)) {
            log("No pending update at " + pendingPath + "; nothing to apply");
            return 1;
        }
        if (!Files.isRegularFile(stagedJar) || !hashMatches(stagedJar, expectedHash)) {
            log("Staged jar " + stagedJar + " is missing or its SHA-256 differs; the update is not applied");
            return 1;
        }
        if (!Files.isRegularFile(currentJar)) {
            log("Current jar " + currentJar + " is missing; the update is not applied");
            return 1;
        }
        Files.createDirectories(backupJar.toAbsolutePath().getParent());
        Files.copy(currentJar, backupJar, StandardCopyOption.REPLACE_EXISTING);
        log("Backed up " + currentJar + " to " + backupJar);
        Path temporary = currentJar.resolveSibling(currentJar.getFileName() + ".tellenex-update.tmp");
        try {
            // Copied next to the current jar first, so the final step is a move on one file system.
            Files.copy(stagedJar, temporary, StandardCopyOption.REPLACE_EXISTING);
            replace(temporary, currentJar, false);
            // The installed file is checked again, so a damaged copy is never left in place.
            if (!hashMatches(currentJar, expectedHash)) {
                throw new IllegalStateException("Installed jar SHA-256 differs from the expected hash");
            }
            Files.createDirectories(appliedPath.toAbsolutePath().getParent());
            Files.writeString(appliedPath, "{\n  \"targetVersion\": \"" + jsonText(targetVersion)
                    + "\",\n  \"appliedAt\": \"" + Instant.now() + "\"\n}\n", StandardCharsets.UTF_8);
            log("Applied Tellenex " + targetVersion + " to " + currentJar);
            return 0;
        } catch (Exception exception) {
            log("Replacing the jar failed: " + exception + "; restoring the backup");
            Files.deleteIfExists(temporary);
            replace(backupJar, currentJar, true);
            log("Restored " + currentJar + " from " + backupJar);
            return 1;
        }
    }

    private static boolean waitForExit(long pid) throws Exception {
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        if (handle.isEmpty()) {
            return true;
        }
        try {
            handle.get().onExit().get(PROCESS_EXIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return true;
        } catch (TimeoutException exception) {
            return !handle.get().isAlive();
        }
    }

    private static boolean hashMatches(Path file, String expectedHex) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] expected;
        try {
            expected = HexFormat.of().parseHex(expectedHex);
        } catch (IllegalArgumentException exception) {
            return false;
        }
        return MessageDigest.isEqual(expected, digest.digest());
    }

    /**
     * Moves the source over the target, or copies it when keep is true, retrying a few times.
     */
    private static void replace(Path source, Path target, boolean keep) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < REPLACE_ATTEMPTS; attempt++) {
            try {
                if (keep) {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    move(source, target);
                }
                return;
            } catch (Exception exception) {
                last = exception;
                Thread.sleep(REPLACE_RETRY_MILLIS);
            }
        }
        throw last;
    }

    private static void move(Path source, Path target) throws Exception {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String jsonText(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void log(String message) {
        System.out.println("[" + Instant.now() + "] [Tellenex-Updater] " + message);
    }
}
