/*
 * Keeps one world's island progression in a saved-data object: spawn setup and dimension unlock
 * flags, a sea danger strength between 0 and 1, created and enabled sea corridors, sea attunements
 * and each player's revealed islands. CODEC decodes stored fields into the private constructor,
 * which checks every stored island id against RemoteIslandType, and encodes through the getters.
 * Each mutator changes state only when the value really differs, then calls setDirty so the change
 * is saved and returns true. A corridor must be created before it can be enabled, and after
 * loading every enabled corridor is also in the created set.
 */
package dev.tellenex.world.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;
import dev.tellenex.world.RemoteIslandType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Stores island-world progression: unlock flags, sea corridors, sea attunements and per-player island discoveries.
 */
public final class IslandWorldSavedData extends SavedData {
    /**
     * Both the decode range and the encoded value depend on this number, so raising it widens what
     * loads and changes what is written.
     */
    private static final int CURRENT_SCHEMA_VERSION = 4;
    /**
     * The schema version is checked to lie in 1..CURRENT_SCHEMA_VERSION but the constructor
     * ignores it, and encoding always writes the current number. Every other field is optional, so
     * a missing key decodes to the same default the no-argument constructor uses.
     */
    private static final Codec<IslandWorldSavedData> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    Codec.intRange(1, CURRENT_SCHEMA_VERSION).optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION).forGetter(data -> CURRENT_SCHEMA_VERSION),
                    Codec.BOOL.optionalFieldOf("spawn_initialized", false).forGetter(IslandWorldSavedData::spawnInitialized),
                    Codec.BOOL.optionalFieldOf("nether_unlocked", false).forGetter(IslandWorldSavedData::netherUnlocked),
                    Codec.BOOL.optionalFieldOf("end_unlocked", false).forGetter(IslandWorldSavedData::endUnlocked),
                    Codec.doubleRange(0.0D, 1.0D).optionalFieldOf("sea_danger_strength", 1.0D).forGetter(IslandWorldSavedData::seaDangerStrength),
                    Codec.STRING.listOf().optionalFieldOf("created_sea_corridors", List.of()).forGetter(IslandWorldSavedData::createdCorridorIds),
                    Codec.STRING.listOf().optionalFieldOf("enabled_sea_corridors", List.of()).forGetter(IslandWorldSavedData::enabledCorridorIds),
                    Codec.STRING.listOf().optionalFieldOf("sea_attunements", List.of()).forGetter(IslandWorldSavedData::seaAttunementIds),
                    PlayerIslandDiscoveryEntry.CODEC.listOf().optionalFieldOf("player_island_discoveries", List.of()).forGetter(IslandWorldSavedData::discoveryEntries)
            ).apply(instance, IslandWorldSavedData::new)
    );
    /**
     * Pairs the "island_world" id with the no-argument constructor for new worlds and with CODEC
     * for stored data.
     */
    public static final SavedDataType<IslandWorldSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("island_world"),
            IslandWorldSavedData::new,
            CODEC,
            null
    );

    private boolean spawnInitialized;
    private boolean netherUnlocked;
    private boolean endUnlocked;
    private double seaDangerStrength;
    /**
     * Linked sets keep insertion order, so the copied id lists and the encoded output list ids in
     * the order they were first added.
     */
    private final Set<String> createdCorridors = new LinkedHashSet<>();
    private final Set<String> enabledCorridors = new LinkedHashSet<>();
    private final Set<String> seaAttunements = new LinkedHashSet<>();
    /**
     * Player id to that player's revealed island ids, with insertion order kept per player.
     */
    private final Map<UUID, Set<String>> discoveries = new LinkedHashMap<>();

    public IslandWorldSavedData() {
        this(CURRENT_SCHEMA_VERSION, false, false, false, 1.0D, List.of(), List.of(), List.of(), List.of());
    }

    static Codec<IslandWorldSavedData> codec() {
        return CODEC;
    }

    /**
     * Any unknown island id makes construction throw IllegalArgumentException.
     */
    private IslandWorldSavedData(final int schemaVersion, final boolean spawnInitialized, final boolean netherUnlocked, final boolean endUnlocked,
                                 final double seaDangerStrength, final List<String> createdCorridors, final List<String> enabledCorridors, final List<String> seaAttunements,
                                 final List<PlayerIslandDiscoveryEntry> discoveries) {
        this.spawnInitialized = spawnInitialized;
        this.netherUnlocked = netherUnlocked;
        this.endUnlocked = endUnlocked;
        this.seaDangerStrength = seaDangerStrength;
        for (String corridorId : createdCorridors) {
            this.createdCorridors.add(normalizeIslandId(corridorId));
        }
        // Enabled ids are added to the created set too, so stored data naming an enabled but never
        // created corridor still loads and keeps the enable-after-create rule.
        for (String corridorId : enabledCorridors) {
            String normalized = normalizeIslandId(corridorId);
            this.createdCorridors.add(normalized);
            this.enabledCorridors.add(normalized);
        }
        for (String islandId : seaAttunements) {
            this.seaAttunements.add(normalizeIslandId(islandId));
        }
        // Entry ids are already checked by PlayerIslandDiscoveryEntry; if two entries share a
        // player id, the later one replaces the earlier.
        for (PlayerIslandDiscoveryEntry entry : discoveries) {
            this.discoveries.put(entry.playerId(), new LinkedHashSet<>(entry.islandIds()));
        }
    }

    public boolean spawnInitialized() {
        return this.spawnInitialized;
    }

    public void markSpawnInitialized() {
        if (!this.spawnInitialized) {
            this.spawnInitialized = true;
            this.setDirty();
        }
    }

    public boolean netherUnlocked() {
        return this.netherUnlocked;
    }

    /**
     * Returns whether the flag changed; passing the current value neither marks the data dirty nor
     * counts as a change.
     */
    public boolean setNetherUnlocked(final boolean unlocked) {
        if (this.netherUnlocked == unlocked) {
            return false;
        }
        this.netherUnlocked = unlocked;
        this.setDirty();
        return true;
    }

    public boolean endUnlocked() {
        return this.endUnlocked;
    }

    public boolean setEndUnlocked(final boolean unlocked) {
        if (this.endUnlocked == unlocked) {
            return false;
        }
        this.endUnlocked = unlocked;
        this.setDirty();
        return true;
    }

    public double seaDangerStrength() {
        return this.seaDangerStrength;
    }

    public boolean setSeaDangerStrength(final double strength) {
        // NaN and infinities fail Double.isFinite; -0.0 passes the range test because -0.0 < 0.0
        // is false in Java.
        if (!Double.isFinite(strength) || strength < 0.0D || strength > 1.0D) {
            throw new IllegalArgumentException("Sea danger strength must be between zero and one");
        }
        // The codec ranks -0.0 below 0.0 and would refuse it, so it is stored as 0.0.
        final double stored = Math.abs(strength);
        // For example, setting 0.5 twice returns true and then false, and only the first call
        // marks the data dirty.
        if (Double.compare(this.seaDangerStrength, stored) == 0) {
            return false;
        }
        this.seaDangerStrength = stored;
        this.setDirty();
        return true;
    }

    public List<String> createdCorridorIds() {
        return List.copyOf(this.createdCorridors);
    }

    public List<String> enabledCorridorIds() {
        return List.copyOf(this.enabledCorridors);
    }

    /**
     * Uses the island's own id without normalizing it, unlike loading, which maps stored text
     * through RemoteIslandType.byId.
     */
    public boolean createCorridor(final RemoteIslandType island) {
        if (!this.createdCorridors.add(island.id())) {
            return false;
        }
        this.setDirty();
        return true;
    }

    /**
     * Precondition: createCorridor must have run for this island, otherwise this throws instead of
     * returning false.
     */
    public boolean enableCorridor(final RemoteIslandType island) {
        if (!this.createdCorridors.contains(island.id())) {
            throw new IllegalStateException("Sea corridor has not been created: " + island.id());
        }
        if (!this.enabledCorridors.add(island.id())) {
            return false;
        }
        this.setDirty();
        return true;
    }

    /**
     * Disabling leaves the corridor in the created set, so it can later be enabled again without
     * being created again.
     */
    public boolean disableCorridor(final RemoteIslandType island) {
        if (!this.enabledCorridors.remove(island.id())) {
            return false;
        }
        this.setDirty();
        return true;
    }

    public boolean isCorridorEnabled(final RemoteIslandType island) {
        return this.enabledCorridors.contains(island.id());
    }

    public List<String> seaAttunementIds() {
        return List.copyOf(this.seaAttunements);
    }

    public boolean attuneSea(final RemoteIslandType island) {
        if (!this.seaAttunements.add(island.id())) {
            return false;
        }
        this.setDirty();
        return true;
    }

    public boolean isSeaAttuned(final RemoteIslandType island) {
        return this.seaAttunements.contains(island.id());
    }

    public boolean revealIsland(final UUID playerId, final RemoteIslandType island) {
        // An empty set created here always receives the island on the next line, so no empty
        // per-player set is left behind.
        Set<String> playerDiscoveries = this.discoveries.computeIfAbsent(playerId, ignored -> new LinkedHashSet<>());
        if (!playerDiscoveries.add(island.id())) {
            return false;
        }
        this.setDirty();
        return true;
    }

    public boolean isIslandRevealed(final UUID playerId, final RemoteIslandType island) {
        // getOrDefault lets queries for unknown players return false without adding a map entry.
        return this.discoveries.getOrDefault(playerId, Set.of()).contains(island.id());
    }

    public List<String> discoveredIslandIds(final UUID playerId) {
        return List.copyOf(this.discoveries.getOrDefault(playerId, Set.of()));
    }

    /**
     * Encoding snapshot, one entry per player in insertion order; each entry's constructor checks
     * its ids again.
     */
    private List<PlayerIslandDiscoveryEntry> discoveryEntries() {
        List<PlayerIslandDiscoveryEntry> entries = new ArrayList<>(this.discoveries.size());
        for (Map.Entry<UUID, Set<String>> entry : this.discoveries.entrySet()) {
            entries.add(new PlayerIslandDiscoveryEntry(entry.getKey(), List.copyOf(entry.getValue())));
        }
        return entries;
    }

    /**
     * Turns a stored id into the canonical id of the matching RemoteIslandType and rejects ids it
     * does not match.
     */
    private static String normalizeIslandId(final String islandId) {
        return RemoteIslandType.byId(islandId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown remote island: " + islandId))
                .id();
    }
}
