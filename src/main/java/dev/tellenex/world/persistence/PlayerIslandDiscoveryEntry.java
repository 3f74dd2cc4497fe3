/*
 * Holds one player's revealed island ids for encoding inside the island world data, with the
 * player written as UUID text under "player_id" and the islands as a string list under "islands".
 * The constructor runs for both decoding and direct creation. It rejects null parts and unknown
 * island ids, and it reduces the island list to unique canonical ids.
 */
package dev.tellenex.world.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.world.RemoteIslandType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Serializes one player's separately revealed remote islands.
 */
public record PlayerIslandDiscoveryEntry(UUID playerId, List<String> islandIds) {
    /**
     * UUID.fromString throws IllegalArgumentException for malformed text.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<PlayerIslandDiscoveryEntry> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    UUID_CODEC.fieldOf("player_id").forGetter(PlayerIslandDiscoveryEntry::playerId),
                    Codec.STRING.listOf().optionalFieldOf("islands", List.of()).forGetter(PlayerIslandDiscoveryEntry::islandIds)
            ).apply(instance, PlayerIslandDiscoveryEntry::new)
    );

    public PlayerIslandDiscoveryEntry(final UUID playerId, final List<String> islandIds) {
        if (playerId == null || islandIds == null) {
            throw new IllegalArgumentException("Player island discovery state is incomplete");
        }
        // A linked set drops repeats but keeps first-seen order, so input [x, y, x] is stored as
        // [x, y] and cannot be changed afterwards.
        Set<String> normalized = new LinkedHashSet<>();
        for (String islandId : islandIds) {
            RemoteIslandType type = RemoteIslandType.byId(islandId)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown remote island: " + islandId));
            normalized.add(type.id());
        }
        this.playerId = playerId;
        this.islandIds = List.copyOf(normalized);
    }
}
