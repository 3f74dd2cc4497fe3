/*
 * Serialized pair of a player UUID and the game tick of that player's last collection, with a
 * codec in which both player_id and collected_at_tick are required.
 */
package dev.tellenex.social.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record MilkCooldownEntry(UUID playerId, long collectedAtTick) {
    public static final Codec<MilkCooldownEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("player_id").forGetter(MilkCooldownEntry::playerId),
            Codec.LONG.fieldOf("collected_at_tick").forGetter(MilkCooldownEntry::collectedAtTick)
    ).apply(instance, MilkCooldownEntry::new));
}
