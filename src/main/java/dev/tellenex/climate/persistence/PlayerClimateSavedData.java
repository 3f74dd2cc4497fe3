/*
 * Holds every player's climate entry as one saved-data list under the "player_climate" id.
 * Decoding accepts a schema version in 1..CURRENT_SCHEMA_VERSION and defaults both the version and
 * the list when absent. Each element passes through PlayerClimateEntry's codec and range checks.
 * replacePlayers installs a full new list and marks the data dirty only on a real change.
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
 * Persisted per-player climate state.
 */
public final class PlayerClimateSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Each list element is decoded by PlayerClimateEntry.CODEC, so one entry outside its ranges
     * fails the decode of the whole object.
     */
    private static final Codec<PlayerClimateSavedData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.intRange(1, CURRENT_SCHEMA_VERSION)
                            .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                            .forGetter(PlayerClimateSavedData::schemaVersion),
                    PlayerClimateEntry.CODEC.listOf()
                            .optionalFieldOf("players", List.of())
                            .forGetter(PlayerClimateSavedData::players)
            ).apply(instance, PlayerClimateSavedData::new));
    public static final SavedDataType<PlayerClimateSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("player_climate"),
            PlayerClimateSavedData::new,
            CODEC,
            null
    );
    private final int schemaVersion;
    private List<PlayerClimateEntry> players;

    public PlayerClimateSavedData() {
        this(CURRENT_SCHEMA_VERSION, List.of());
    }

    private PlayerClimateSavedData(int schemaVersion, List<PlayerClimateEntry> players) {
        this.schemaVersion = schemaVersion;
        // Copying to an unmodifiable list means the list returned by players() cannot be changed
        // by callers.
        this.players = List.copyOf(players);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public List<PlayerClimateEntry> players() {
        return players;
    }

    /**
     * The parameter shares the field's name, which is why the field is reached through
     * this.players below.
     */
    public void replacePlayers(Collection<PlayerClimateEntry> players) {
        final List<PlayerClimateEntry> replacement = List.copyOf(players);
        // Comparison uses record equality element by element and in order; an equal list leaves
        // the dirty flag untouched.
        if (!this.players.equals(replacement)) {
            this.players = replacement;
            setDirty();
        }
    }
}
