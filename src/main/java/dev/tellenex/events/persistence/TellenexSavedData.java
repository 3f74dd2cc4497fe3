/*
 * Stores the event snapshot list as server saved data, together with a schema version that
 * decoding and construction both pin to exactly 1. The TYPE descriptor ties the storage id, an
 * empty-data factory and the codec together, and the repository replaces the list through
 * replaceEvents.
 */
package dev.tellenex.events.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;
import dev.tellenex.events.EventSnapshot;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-level saved data with an explicit schema version.
 */
public final class TellenexSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * A missing schema_version decodes as 1, and any other stored number fails the range check; a
     * missing events list decodes as empty.
     */
    private static final Codec<TellenexSavedData> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                            .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                            .forGetter(TellenexSavedData::schemaVersion),
                    EventCodecs.SNAPSHOT.listOf().optionalFieldOf("events", List.of()).forGetter(TellenexSavedData::events)
            )
            .apply(instance, TellenexSavedData::new));

    /**
     * The no-argument constructor supplies the empty data created when nothing has been stored
     * yet.
     */
    public static final SavedDataType<TellenexSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("event_state"),
            TellenexSavedData::new,
            CODEC,
            null
    );

    private final int schemaVersion;
    private List<EventSnapshot> events;

    public TellenexSavedData() {
        this(CURRENT_SCHEMA_VERSION, List.of());
    }

    private TellenexSavedData(int schemaVersion, List<EventSnapshot> events) {
        // Repeats the codec's version check so that direct construction with an unsupported
        // version also fails.
        if (schemaVersion < CURRENT_SCHEMA_VERSION || schemaVersion > CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported Tellenex saved-data schema: " + schemaVersion);
        }
        this.schemaVersion = schemaVersion;
        // The unmodifiable copy lets events() return the field directly without callers being able
        // to change it.
        this.events = List.copyOf(events);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public List<EventSnapshot> events() {
        return events;
    }

    public void replaceEvents(Collection<EventSnapshot> events) {
        var replacement = List.copyOf(events);
        // Record equality compares every component and list equality compares order, so the same
        // snapshots in a new order still count as a change and set the dirty flag.
        if (!this.events.equals(replacement)) {
            this.events = replacement;
            setDirty();
        }
    }
}
