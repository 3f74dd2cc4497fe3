/*
 * Records one block changed by a blood-rain event: the event, the dimension id string, the packed
 * block position and the block states before and after the change, with a codec that saves each as
 * a named field.
 */
package dev.tellenex.disasters.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.world.level.block.state.BlockState;

public record BloodRainBlockChange(
    UUID eventId,
    String dimensionId,
    long blockPosition,
    BlockState originalState,
    BlockState changedState
) {
    /**
     * UUIDs round-trip through their standard string form.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<BloodRainBlockChange> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("event_id").forGetter(BloodRainBlockChange::eventId),
            Codec.STRING.fieldOf("dimension").forGetter(BloodRainBlockChange::dimensionId),
            Codec.LONG.fieldOf("position").forGetter(BloodRainBlockChange::blockPosition),
            BlockState.CODEC.fieldOf("original_state").forGetter(BloodRainBlockChange::originalState),
            BlockState.CODEC.fieldOf("changed_state").forGetter(BloodRainBlockChange::changedState)
    ).apply(instance, BloodRainBlockChange::new));
}
