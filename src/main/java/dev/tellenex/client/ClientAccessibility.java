package dev.tellenex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.tellenex.Tellenex;
import dev.tellenex.clientconfig.AccessibilitySettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The player's accessibility strengths, kept in config/tellenex-accessibility.json. The file is
 * written only when a setting changes, so a client that never changes one keeps no file.
 */
public final class ClientAccessibility {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static AccessibilitySettings settings = AccessibilitySettings.defaults();

    private ClientAccessibility() {
    }

    /**
     * Never throws. A missing file gives the defaults; an unreadable or out-of-range file is
     * logged, left on disk and replaced by the defaults in memory.
     */
    public static void load() {
        Path path = path();
        if (Files.notExists(path)) {
            settings = AccessibilitySettings.defaults();
            return;
        }
        try {
            // The record's constructor checks every strength, so a value outside 0 to 1 throws
            // here and the defaults are used.
            AccessibilitySettings loaded = GSON.fromJson(
                    Files.readString(path, StandardCharsets.UTF_8),
                    AccessibilitySettings.class
            );
            if (loaded == null) {
                throw new IllegalArgumentException("Accessibility settings document is empty");
            }
            settings = loaded;
        } catch (IOException | RuntimeException exception) {
            Tellenex.LOGGER.error("Could not load Tellenex accessibility settings at {}; using defaults", path, exception);
            settings = AccessibilitySettings.defaults();
        }
    }

    public static AccessibilitySettings settings() {
        return settings;
    }

    /**
     * The new settings take effect at once, even when saving fails; the failure is logged.
     */
    public static void update(AccessibilitySettings replacement) {
        if (replacement == null) {
            throw new IllegalArgumentException("Accessibility settings are required");
        }
        settings = replacement;
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            // Written beside the target and moved over it, so a crash mid-write never leaves a
            // half-written file.
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(replacement), StandardCharsets.UTF_8);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            Tellenex.LOGGER.error("Could not save Tellenex accessibility settings at {}", path, exception);
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("tellenex-accessibility.json");
    }
}
