package dev.tellenex.testing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
}
