/*
 * Keeps the tracked snow entries as saved data, built the same way as the ice store but under the
 * "climate_snow" id and a "tracked_snow" field. Decoding fills a missing version with
 * CURRENT_SCHEMA_VERSION and a missing list with an empty one. New data starts empty through the
 * public constructor that TYPE uses. replaceTrackedSnow swaps in a copy of the given entries and
 * marks the data dirty only when it differs from what is held.
 */
package dev.tellenex.climate.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persisted list of tracked snow positions.
 */
public final class ClimateSnowSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Version values above CURRENT_SCHEMA_VERSION or below 1 make decoding fail instead of being
     * clamped.
     */
    private static final Codec<ClimateSnowSavedData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.intRange(1, CURRENT_SCHEMA_VERSION)
                            .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                            .forGetter(ClimateSnowSavedData::schemaVersion),
                    TrackedSnowEntry.CODEC.listOf()
                            .optionalFieldOf("tracked_snow", List.of())
                            .forGetter(ClimateSnowSavedData::trackedSnow)
            ).apply(instance, ClimateSnowSavedData::new));
    public static final SavedDataType<ClimateSnowSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("climate_snow"),
            ClimateSnowSavedData::new,
            CODEC,
            null
    );
    private final int schemaVersion;
    private List<TrackedSnowEntry> trackedSnow;

    public ClimateSnowSavedData() {
        this(CURRENT_SCHEMA_VERSION, List.of());
    }

    private ClimateSnowSavedData(int schemaVersion, List<TrackedSnowEntry> trackedSnow) {
        this.schemaVersion = schemaVersion;
        // The copy is unmodifiable, which lets trackedSnow() hand out the held list as is.
        this.trackedSnow = List.copyOf(trackedSnow);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public List<TrackedSnowEntry> trackedSnow() {
        return trackedSnow;
    }

    public void replaceTrackedSnow(Collection<TrackedSnowEntry> entries) {
        final List<TrackedSnowEntry> replacement = List.copyOf(entries);
        // Skipping setDirty when nothing changed avoids rewriting the file on every identical
        // replacement; order matters in the comparison.
        if (!trackedSnow.equals(replacement)) {
            trackedSnow = replacement;
            setDirty();
        }
    }
}
