package dev.tellenex.testing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.game.GameHost;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The shared test fixture: boots the mod on the stand-ins once per JVM, as the start does, in a
 * fresh run folder under target/, with the operator {@value #PLAYER} joined and signed in.
 */
public final class TellenexFixture {
    public static final String PLAYER = "Player";
    public static final String PASSWORD = "fixture-password";

    private static final Pattern EVENT_ID = Pattern.compile("id[ =]([0-9a-f-]{36})");
    private static final List<String> OUTPUT = new ArrayList<>();
    private static Path runDir;
    private static GameHost host;

    private TellenexFixture() {
    }

    /** The running host (started on first use). */
    public static synchronized GameHost host() {
        if (host == null) {
            try {
                runDir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "tellenex-run-");
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            host = new GameHost(runDir, PASSWORD, OUTPUT::add);
            host.start(PLAYER);
        }
        return host;
    }

    /** The run folder (config/, world/). */
    public static Path runDir() {
        host();
        return runDir;
    }

    /**
     * Enters each line as on the console (a chat line or command of {@value #PLAYER}, or a host
     * action such as ":wait 20") and returns the lines printed meanwhile.
     */
    public static synchronized List<String> enter(String... lines) {
        GameHost running = host();
        OUTPUT.clear();
        for (String line : lines) {
            running.enter(line);
        }
        return List.copyOf(OUTPUT);
    }

    /** Stops and saves the world, starts it again from the run folder and joins {@value #PLAYER} (the mod stays loaded). */
    public static synchronized void restart() {
        host().closeWorld();
        host.openWorld(PLAYER);
    }

    public static ServerPlayer player() {
        return host().player();
    }

    public static MinecraftServer server() {
        return host().server();
    }

    /** Types an event start command and returns the started event's id. */
    public static UUID startEvent(String command) {
        List<String> printed = enter(command);
        Matcher matcher = printed.stream().map(EVENT_ID::matcher).filter(Matcher::find).findFirst()
                .orElseThrow(() -> new AssertionError("no event started: " + printed));
        return UUID.fromString(matcher.group(1));
    }

    /** Fails unless a printed line contains the expected text. */
    public static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)), () -> "expected '" + expected + "' in " + printed);
    }

    /** Fails unless the expected line was printed whole. */
    public static void assertPrintedLine(List<String> printed, String line) {
        assertTrue(printed.contains(line), () -> "expected \"" + line + "\" in " + printed);
    }
}
