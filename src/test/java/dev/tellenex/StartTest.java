/*
 * Runs one typed command through the fixture and checks the started runtime: exactly seventeen
 * active modules, a config file written under the run directory, and a rules status reply that
 * comes out as translated text.
 */
package dev.tellenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.testing.TellenexFixture;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startLoadsSeventeenModulesWritesTheConfigAndAnswersATypedCommand() {
        List<String> printed = TellenexFixture.enter("/tellenex rules status");

        // Seventeen is an exact count of active module ids, so adding or removing a module means
        // changing this number.
        assertEquals(17, Tellenex.runtime().modules().activeModuleIds().size());
        assertTrue(Files.isRegularFile(TellenexFixture.runDir().resolve("config/tellenex.json")));
        // The reply is matched only by its English prefix and its invisible item frames part, so
        // it passes whatever the coordinate and frame values are.
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("Coordinates: ") && line.contains(", invisible item frames: ")),
                () -> "translated rules status expected, got " + printed);
    }
}
