/*
 * Keeps each player's climate entry (body temperature, wet ticks, severe heat ticks and collapse
 * flag) in memory and mirrors it into the server's saved data. attach loads the stored entries,
 * update marks the service dirty only when an entry differs from the one it replaces, and flush
 * writes the whole map back. detach flushes before it drops the saved-data handle, so it writes
 * only while attached.
 */
package dev.tellenex.climate;

import dev.tellenex.climate.persistence.PlayerClimateEntry;
import dev.tellenex.climate.persistence.PlayerClimateSavedData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class PlayerClimateStateService {
    private final double defaultBodyCelsius;
    private final Map<UUID, PlayerClimateEntry> states = new LinkedHashMap<>();
    private PlayerClimateSavedData savedData;
    /**
     * Dirty flag: set by a changing update and cleared by attach, a successful flush and detach.
     */
    private boolean changed;

    public PlayerClimateStateService(double defaultBodyCelsius) {
        this.defaultBodyCelsius = defaultBodyCelsius;
    }

    public void attach(MinecraftServer server) {
        savedData = server.getDataStorage().computeIfAbsent(PlayerClimateSavedData.TYPE);
        // Clearing before the reload keeps entries from an earlier attach from surviving.
        states.clear();
        for (final var entry : savedData.players()) {
            states.put(entry.playerId(), entry);
        }
        changed = false;
    }

    public void detach() {
        flush();
        savedData = null;
        states.clear();
        changed = false;
    }

    public PlayerClimateEntry state(UUID playerId) {
        // Unknown players get a fresh default entry that is not stored; it enters the map only
        // through update.
        return states.getOrDefault(
                playerId,
                new PlayerClimateEntry(playerId, defaultBodyCelsius, 0, 0, false));
    }

    public void update(UUID playerId, double bodyCelsius, int wetTicks, int severeHeatTicks, boolean heatCollapsed) {
        final var replacement = new PlayerClimateEntry(
                playerId,
                bodyCelsius,
                wetTicks,
                severeHeatTicks,
                heatCollapsed);
        // put returns the replaced entry, or null for a new player; only an unequal or new entry
        // sets the flag, so repeating identical values writes nothing on flush.
        if (!replacement.equals(states.put(playerId, replacement))) {
            changed = true;
        }
    }

    public void resetWetness(UUID playerId) {
        final var current = state(playerId);
        update(
                playerId,
                current.bodyCelsius(),
                0,
                current.severeHeatTicks(),
                current.heatCollapsed());
    }

    public void resetHeatExposure(UUID playerId) {
        final var current = state(playerId);
        // A heat reset also clears the collapse flag but keeps body temperature and wetness.
        update(playerId, current.bodyCelsius(), current.wetTicks(), 0, false);
    }

    public void resetAfterDeath(UUID playerId) {
        update(playerId, defaultBodyCelsius, 0, 0, false);
    }

    public void flush() {
        // With nothing changed or no saved data attached this does nothing; otherwise every entry
        // in the map replaces the stored list.
        if (changed && savedData != null) {
            savedData.replacePlayers(states.values());
            changed = false;
        }
    }
}
