/*
 * One saved campfire timer with its dimension id, packed block position and expiry game time, plus
 * the codec used for the saved list.
 */
package dev.tellenex.campfire;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record CampfireTimerEntry(
        String dimension,
        long blockPosition,
        long expiresAtGameTime
) {
    public static final Codec<CampfireTimerEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("dimension").forGetter(CampfireTimerEntry::dimension),
            Codec.LONG.fieldOf("block_position").forGetter(CampfireTimerEntry::blockPosition),
            Codec.LONG.fieldOf("expires_at_game_time").forGetter(CampfireTimerEntry::expiresAtGameTime)
    ).apply(instance, CampfireTimerEntry::new));

    /**
     * Rejects a null or blank dimension or a negative expiry. Entries built by the codec also pass
     * through this check.
     */
    public CampfireTimerEntry {
        if (dimension == null || dimension.isBlank() || expiresAtGameTime < 0) {
            throw new IllegalArgumentException("Invalid campfire timer entry");
        }
    }
}
