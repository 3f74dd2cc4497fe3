/*
 * Stores the tracked ice entries as Minecraft saved data and defines how they are encoded. CODEC
 * reads an optional schema version limited to 1..CURRENT_SCHEMA_VERSION and an optional entry
 * list, defaulting to the current version and an empty list. TYPE binds that codec and the
 * no-argument constructor to the "climate_ice" id. Callers replace the whole list through
 * replaceTrackedIce, which flags the data for saving only when the content differs.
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
 * Persisted list of tracked ice positions.
 */
public final class ClimateIceSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * A stored schema_version outside 1..CURRENT_SCHEMA_VERSION fails decoding, so with the
     * constant at 1 a file holding 2 is rejected rather than read.
     */
    private static final Codec<ClimateIceSavedData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.intRange(1, CURRENT_SCHEMA_VERSION)
                            .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                            .forGetter(ClimateIceSavedData::schemaVersion),
                    TrackedIceEntry.CODEC.listOf()
                            .optionalFieldOf("tracked_ice", List.of())
                            .forGetter(ClimateIceSavedData::trackedIce)
            ).apply(instance, ClimateIceSavedData::new));
    public static final SavedDataType<ClimateIceSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("climate_ice"),
            ClimateIceSavedData::new,
            CODEC,
            null
    );
    private final int schemaVersion;
    private List<TrackedIceEntry> trackedIce;

    public ClimateIceSavedData() {
        this(CURRENT_SCHEMA_VERSION, List.of());
    }

    private ClimateIceSavedData(int schemaVersion, List<TrackedIceEntry> trackedIce) {
        this.schemaVersion = schemaVersion;
        // List.copyOf stores an unmodifiable list and throws on null elements, so the getter can
        // return the field directly without callers altering saved state.
        this.trackedIce = List.copyOf(trackedIce);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public List<TrackedIceEntry> trackedIce() {
        return trackedIce;
    }

    public void replaceTrackedIce(Collection<TrackedIceEntry> entries) {
        final List<TrackedIceEntry> replacement = List.copyOf(entries);
        // List equality is ordered, so the same entries in a different order still replace the
        // list and call setDirty.
        if (!trackedIce.equals(replacement)) {
            trackedIce = replacement;
            setDirty();
        }
    }
}
