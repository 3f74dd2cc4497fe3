/*
 * Tests the helper that swaps the mod jar once the server process has ended. One test launches it
 * as a separate Java process with only its own class on the class path, then checks the replaced
 * jar, the backup and the applied-update file. The other test calls run directly and checks that
 * nothing changes when the staged hash differs or when the pending file is gone. The path helpers
 * create the old and new jars on first use.
 */
package dev.tellenex.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterHelperTest {
    /**
     * Points at the java launcher of the JVM running the tests, so the child processes use the
     * same runtime.
     */
    private static final Path JAVA = Path.of(System.getProperty("java.home"), "bin", "java");

    @TempDir
    Path folder;

    @Test
    void runFromAFolderHoldingOnlyItsClassItReplacesTheJarKeepsABackupAndWritesTheAppliedFile() throws Exception {
        Path helperRoot = folder.resolve("helper-classes");
        Path helperClass = helperRoot.resolve("dev/tellenex/update/UpdaterHelper.class");
        Files.createDirectories(helperClass.getParent());
        // Only the one class file is copied out of the test class path, so the launch fails if the
        // helper needs any other class from the mod or a library.
        try (InputStream input = UpdaterHelper.class.getResourceAsStream("/dev/tellenex/update/UpdaterHelper.class")) {
            Files.copy(input, helperClass);
        }
        // The pending file must exist; the second test shows that a missing one counts as a
        // cleared update.
        Files.writeString(folder.resolve("pending-update.json"), "{}");

        // The arguments follow run's parameter order: the process id to wait for, current jar,
        // staged jar, backup, expected SHA-256 of "new jar", pending file, applied file and target
        // version.
        Process helper = new ProcessBuilder(JAVA.toString(), "-cp", helperRoot.toString(), UpdaterHelper.class.getName(),
                Long.toString(endedProcessId()), current().toString(), staged().toString(), backup().toString(),
                sha256("new jar"), folder.resolve("pending-update.json").toString(), applied().toString(), "1.2.0")
                .redirectErrorStream(true).start();
        // All output, with stderr merged in, is read before waitFor, so a full pipe cannot stall
        // the child. The log then explains any nonzero exit.
        String log = new String(helper.getInputStream().readAllBytes());

        assertEquals(0, helper.waitFor(), log);
        assertEquals("new jar", Files.readString(current()));
        assertEquals("old jar", Files.readString(backup()));
        assertTrue(Files.readString(applied()).contains("\"targetVersion\": \"1.2.0\""));
    }

    @Test
    void aStagedJarWithAnotherHashOrAClearedUpdateLeavesTheCurrentJarAlone() throws Exception {
        Path pending = folder.resolve("pending-update.json");
        Files.writeString(pending, "{}");
        // Called only to create the staged jar holding "new jar" before the hash checks.
        staged();

        // The hash of other content gives exit code 1; then the correct hash with the pending file
        // deleted also gives 1.
        assertEquals(1, UpdaterHelper.run(endedProcessId(), current(), staged(), backup(), sha256("other jar"), pending, applied(), "1.2.0"));
        Files.delete(pending);
        assertEquals(1, UpdaterHelper.run(endedProcessId(), current(), staged(), backup(), sha256("new jar"), pending, applied(), "1.2.0"));

        // Neither refusal touched the current jar or left a backup or applied file behind.
        assertEquals("old jar", Files.readString(current()));
        assertFalse(Files.exists(backup()));
        assertFalse(Files.exists(applied()));
    }

    private Path current() throws Exception {
        return existing("mods/tellenex.jar", "old jar");
    }

    private Path staged() throws Exception {
        return existing("staged/tellenex-1.2.0.jar", "new jar");
    }

    private Path backup() {
        return folder.resolve("backup/tellenex-previous.jar");
    }

    private Path applied() {
        return folder.resolve("applied-update.json");
    }

    /**
     * Writes the content only when the file is missing, so repeated calls return the same file
     * without resetting what the helper changed.
     */
    private Path existing(String name, String content) throws Exception {
        Path file = folder.resolve(name);
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        }
        return file;
    }

    private static String sha256(String content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes()));
    }

    /** The id of a process that has already ended, standing in for the stopped server. */
    private static long endedProcessId() throws Exception {
        // The output is drained before waiting, so the child cannot block on a full pipe.
        Process ended = new ProcessBuilder(JAVA.toString(), "-version").redirectErrorStream(true).start();
        ended.getInputStream().readAllBytes();
        ended.waitFor();
        return ended.pid();
    }
}
