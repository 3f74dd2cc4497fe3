/*
 * Immutable record of a player's stored collar and handcuff stacks and restraint integrity, with
 * its codec. Stacks are copied on construction and again on each read, so no caller shares a stack
 * with the stored state.
 */
package dev.tellenex.social.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public record PlayerRestraintEntry(UUID playerId, ItemStack collarStack, ItemStack handcuffStack, int restraintIntegrity) {
    /**
     * Stores the UUID as plain text. A malformed string makes UUID.fromString throw while
     * decoding.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<PlayerRestraintEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("player_id").forGetter(PlayerRestraintEntry::playerId),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("collar_stack", ItemStack.EMPTY).forGetter(PlayerRestraintEntry::collarStack),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("handcuff_stack", ItemStack.EMPTY).forGetter(PlayerRestraintEntry::handcuffStack),
            Codec.intRange(0, 1_000_000).optionalFieldOf("restraint_integrity", 0).forGetter(PlayerRestraintEntry::restraintIntegrity)
    ).apply(instance, PlayerRestraintEntry::new));

    /**
     * Rejects null fields and negative integrity by throwing. The upper limit of 1,000,000 is
     * enforced only by the codec, not here.
     */
    public PlayerRestraintEntry {
        if (
                playerId == null || collarStack == null
                        || handcuffStack == null || restraintIntegrity < 0
        ) {
            throw new IllegalArgumentException("Invalid persisted restraint state");
        }
        collarStack = collarStack.copy();
        handcuffStack = handcuffStack.copy();
    }

    @Override
    public ItemStack collarStack() {
        return collarStack.copy();
    }

    @Override
    public ItemStack handcuffStack() {
        return handcuffStack.copy();
    }

    /**
     * An entry counts as empty when both stacks are empty, whatever its integrity.
     */
    public boolean empty() {
        return collarStack.isEmpty() && handcuffStack.isEmpty();
    }
}
