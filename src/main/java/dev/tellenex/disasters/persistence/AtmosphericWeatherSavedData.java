/*
 * Keeps world-saved weather state for atmospheric events: a one-time snapshot of the rain and
 * thunder flags, plus a map from event id to whether that event needs thunder. capture records the
 * current weather once, require, release and retain add or drop event requests, and clearCapture
 * resets the snapshot so a later capture can take a new one. Each mutator calls setDirty only when
 * the stored state really changes, so repeated calls with the same values do not force a save.
 */
package dev.tellenex.disasters.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class AtmosphericWeatherSavedData extends SavedData {
    private static final Codec<AtmosphericWeatherSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(1, 1).optionalFieldOf("schema_version", 1).forGetter(state -> 1),
                Codec.BOOL.optionalFieldOf("captured", false).forGetter(AtmosphericWeatherSavedData::captured),
                Codec.BOOL.optionalFieldOf("previous_raining", false).forGetter(AtmosphericWeatherSavedData::previousRaining),
                Codec.BOOL.optionalFieldOf("previous_thundering", false).forGetter(AtmosphericWeatherSavedData::previousThundering),
                AtmosphericWeatherRequest.CODEC.listOf().optionalFieldOf("requests", List.of()).forGetter(AtmosphericWeatherSavedData::requestEntries)
            ).apply(instance, AtmosphericWeatherSavedData::new));

    public static final SavedDataType<AtmosphericWeatherSavedData> TYPE = new SavedDataType<>(
        Tellenex.id("atmospheric_weather"),
        AtmosphericWeatherSavedData::new,
        CODEC,
        null
    );

    /**
     * Insertion-ordered so the saved requests list keeps the order in which events were first
     * added.
     */
    private final Map<UUID, Boolean> requests = new LinkedHashMap<>();
    private boolean captured;
    private boolean previousRaining;
    private boolean previousThundering;

    public AtmosphericWeatherSavedData() {
    }

    private AtmosphericWeatherSavedData(
        final int schemaVersion,
        final boolean captured,
        final boolean previousRaining,
        final boolean previousThundering,
        final List<AtmosphericWeatherRequest> requests
    ) {
        this.captured = captured;
        this.previousRaining = previousRaining;
        this.previousThundering = previousThundering;
        for (final AtmosphericWeatherRequest request : requests) {
            // putIfAbsent keeps the first entry when a saved list repeats an event id.
            this.requests.putIfAbsent(request.eventId(), request.thunder());
        }
    }

    public boolean captured() {
        return this.captured;
    }

    public boolean previousRaining() {
        return this.previousRaining;
    }

    public boolean previousThundering() {
        return this.previousThundering;
    }

    public Map<UUID, Boolean> requests() {
        // Returns an immutable copy, so callers change requests only through the mutators.
        return Map.copyOf(this.requests);
    }

    public void capture(final boolean raining, final boolean thundering) {
        // Only the first capture is kept; later calls leave the saved flags alone until
        // clearCapture runs.
        if (this.captured) {
            return;
        }
        this.captured = true;
        this.previousRaining = raining;
        this.previousThundering = thundering;
        this.setDirty();
    }

    public void require(final UUID eventId, final boolean thunder) {
        // put returns the previous value, or null for a new id; the data is marked dirty unless
        // the same thunder flag was already stored.
        if (!Boolean.valueOf(thunder).equals(this.requests.put(eventId, thunder))) {
            this.setDirty();
        }
    }

    public void release(final UUID eventId) {
        if (this.requests.remove(eventId) != null) {
            this.setDirty();
        }
    }

    public void retain(final Set<UUID> activeEventIds) {
        // Drops every request whose id is missing from activeEventIds; an empty set clears them
        // all.
        if (this.requests.keySet().removeIf(eventId -> !activeEventIds.contains(eventId))) {
            this.setDirty();
        }
    }

    public void clearCapture() {
        if (!this.captured) {
            return;
        }
        this.captured = false;
        this.previousRaining = false;
        this.previousThundering = false;
        this.setDirty();
    }

    private List<AtmosphericWeatherRequest> requestEntries() {
        return this.requests.entrySet().stream()
            .map(entry -> new AtmosphericWeatherRequest(entry.getKey(), entry.getValue()))
            .toList();
    }
}
