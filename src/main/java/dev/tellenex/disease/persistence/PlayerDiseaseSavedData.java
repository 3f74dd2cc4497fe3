/*
 * Keeps per-player infection and radiation-sickness records for a world as Minecraft saved data,
 * in two insertion-ordered maps keyed by player UUID. The codec decodes the two lists into the
 * maps through the private constructor and encodes them back through entries() and
 * radiationEntries(). Each mutator that changes a map calls setDirty() so the game writes the data
 * on its next save; calls that leave a map unchanged skip it.
 */
package dev.tellenex.disease.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PlayerDiseaseSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Accepts only schema version 1. An absent version decodes as 1 and an absent list as empty,
     * so an empty compound yields empty data.
     */
    private static final Codec<PlayerDiseaseSavedData> CODEC = RecordCodecBuilder.create(
        instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                .forGetter(PlayerDiseaseSavedData::schemaVersion),
            PlayerDiseaseEntry.CODEC.listOf()
                .optionalFieldOf("infected_players", List.of())
                .forGetter(PlayerDiseaseSavedData::entries),
            RadiationDiseaseEntry.CODEC.listOf()
                .optionalFieldOf("radiation_sickness", List.of())
                .forGetter(PlayerDiseaseSavedData::radiationEntries)
        ).apply(instance, PlayerDiseaseSavedData::new)
    );
    /**
     * Registers the data under the mod's player_diseases id, with the no-argument constructor as
     * the factory for worlds that have none yet.
     */
    public static final SavedDataType<PlayerDiseaseSavedData> TYPE = new SavedDataType<>(
        Tellenex.id("player_diseases"),
        PlayerDiseaseSavedData::new,
        CODEC,
        null
    );

    private final int schemaVersion;
    /**
     * LinkedHashMap keeps first-insertion order, so the encoded list order is stable, and
     * replacing a key keeps its original position.
     */
    private final Map<UUID, PlayerDiseaseEntry> entries = new LinkedHashMap<>();
    private final Map<UUID, RadiationDiseaseEntry> radiationEntries = new LinkedHashMap<>();

    public PlayerDiseaseSavedData() {
        this(CURRENT_SCHEMA_VERSION, List.of(), List.of());
    }

    private PlayerDiseaseSavedData(
        int schemaVersion,
        List<PlayerDiseaseEntry> entries,
        List<RadiationDiseaseEntry> radiationEntries
    ) {
        this.schemaVersion = schemaVersion;
        // If a decoded list repeats a player id, the later entry overwrites the earlier one.
        for (PlayerDiseaseEntry entry : entries) {
            this.entries.put(entry.playerId(), entry);
        }
        for (RadiationDiseaseEntry entry : radiationEntries) {
            this.radiationEntries.put(entry.playerId(), entry);
        }
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    /**
     * Returns an immutable copy, so neither callers nor the codec can change the map through it.
     */
    public List<PlayerDiseaseEntry> entries() {
        return List.copyOf(entries.values());
    }

    public List<RadiationDiseaseEntry> radiationEntries() {
        return List.copyOf(radiationEntries.values());
    }

    public Optional<PlayerDiseaseEntry> get(UUID playerId) {
        return Optional.ofNullable(entries.get(playerId));
    }

    public boolean infect(UUID playerId, long gameTick, double severity) {
        return infect(playerId, gameTick, severity, 0);
    }

    public boolean infect(
        UUID playerId,
        long gameTick,
        double severity,
        int symptomProfile
    ) {
        // An existing infection wins: the call returns false and changes neither the entry nor the
        // dirty flag.
        if (entries.containsKey(playerId)) {
            return false;
        }
        // The entry is built before put, so invalid arguments throw while the map is still
        // untouched.
        entries.put(
            playerId,
            new PlayerDiseaseEntry(playerId, gameTick, severity, symptomProfile)
        );
        setDirty();
        return true;
    }

    public void forceInfect(
        UUID playerId,
        long gameTick,
        double severity,
        int symptomProfile
    ) {
        // Unlike infect, this replaces any existing entry. The constructor validates first, so bad
        // input leaves the old entry in place.
        PlayerDiseaseEntry replacement =
            new PlayerDiseaseEntry(playerId, gameTick, severity, symptomProfile);
        entries.put(playerId, replacement);
        setDirty();
    }

    public void clear(UUID playerId) {
        // Marks the data dirty only when an entry was actually removed.
        if (entries.remove(playerId) != null) {
            setDirty();
        }
    }

    public double radiationDose(UUID playerId) {
        RadiationDiseaseEntry entry = radiationEntries.get(playerId);
        // Players without an entry report a dose of 0.
        return entry == null ? 0.0D : entry.accumulatedDose();
    }

    public void updateRadiationDose(UUID playerId, double dose) {
        // The range check runs before any change, so a NaN, negative or above-one dose throws and
        // the map stays as it was.
        if (!Double.isFinite(dose) || dose < 0.0D || dose > 1.0D) {
            throw new IllegalArgumentException("Radiation dose must be between zero and one");
        }
        // A zero dose is stored as no entry, which radiationDose reads back as 0.
        if (dose <= 0.0D) {
            if (radiationEntries.remove(playerId) != null) {
                setDirty();
            }
            return;
        }

        RadiationDiseaseEntry replacement =
            new RadiationDiseaseEntry(playerId, dose);
        // put returns the previous entry or null. An equal record means the dose did not change,
        // so writing 0.4 over 0.4 leaves the data clean.
        if (!replacement.equals(radiationEntries.put(playerId, replacement))) {
            setDirty();
        }
    }

    public void clearRadiation(UUID playerId) {
        if (radiationEntries.remove(playerId) != null) {
            setDirty();
        }
    }
}
