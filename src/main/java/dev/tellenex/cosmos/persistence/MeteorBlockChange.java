/*
 * One block changed by a meteor event: the event id, the dimension id, the position packed as a
 * long, and the block states before and after the change. The codec reads and writes these under
 * fixed snake_case field names, with the UUID stored as its string form.
 */
package dev.tellenex.cosmos.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.world.level.block.state.BlockState;

public record MeteorBlockChange(
	UUID eventId,
	String dimensionId,
	long blockPosition,
	BlockState originalState,
	BlockState changedState
) {
	private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(
		UUID::fromString,
		UUID::toString
	);

	/**
	 * blockPosition is stored as the packed long from BlockPos.asLong.
	 */
	public static final Codec<MeteorBlockChange> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		UUID_CODEC.fieldOf("event_id").forGetter(MeteorBlockChange::eventId),
		Codec.STRING.fieldOf("dimension").forGetter(MeteorBlockChange::dimensionId),
		Codec.LONG.fieldOf("position").forGetter(MeteorBlockChange::blockPosition),
		BlockState.CODEC.fieldOf("original_state").forGetter(MeteorBlockChange::originalState),
		BlockState.CODEC.fieldOf("changed_state").forGetter(MeteorBlockChange::changedState)
	).apply(instance, MeteorBlockChange::new));
}
