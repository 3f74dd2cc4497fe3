/*
 * Clientbound render state for up to 512 restrained entities. Each entry holds collar and handcuff
 * flags, a collar colour, leash status, a leash endpoint given as an entity id or coordinates, and
 * a slack flag. The decoder checks the version and the entry count before allocating, then reads
 * each entry's fields in exactly the order the encoder writes them. Both the payload and the entry
 * constructors validate, and entries are stored as an unmodifiable copy.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries visual restraint state for restrained entities to the client. */
public record RestraintStatePayload(int protocolVersion, List<Entry> entries) implements CustomPacketPayload {

	public static final int CURRENT_PROTOCOL_VERSION = 1;
	/**
	 * The same cap is applied to the wire count in the decoder and to the list size in the
	 * constructor.
	 */
	private static final int MAX_ENTRIES = 512;

	public record Entry(
		int entityId,
		boolean hasCollar,
		int collarColor,
		boolean hasHandcuffs,
		boolean leashed,
		boolean endpointIsEntity,
		int endpointEntityId,
		double endpointX,
		double endpointY,
		double endpointZ,
		boolean slack
	) {
		public Entry {
			// Only the ids and the coordinates are constrained. The collar colour may be any int,
			// and endpointIsEntity is not checked against endpointEntityId, so any flag
			// combination is accepted.
			if (entityId < 0 || endpointEntityId < -1 || !Double.isFinite(endpointX)
				|| !Double.isFinite(endpointY) || !Double.isFinite(endpointZ)) {
				throw new IllegalArgumentException("Invalid restraint render entry");
			}
		}
	}

	public static final Type<RestraintStatePayload> TYPE = new Type<>(Tellenex.id("restraint_state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RestraintStatePayload> CODEC =
		new StreamCodec<>() {
			@Override
			public RestraintStatePayload decode(RegistryFriendlyByteBuf buffer) {
				int version = buffer.readVarInt();
				if (version != CURRENT_PROTOCOL_VERSION) {
					throw new DecoderException("Unsupported restraint state protocol version: " + version);
				}
				int count = buffer.readVarInt();
				// The count is checked before new ArrayList(count), which caps the preallocation
				// at 512. A negative count becomes a DecoderException rather than the
				// IllegalArgumentException ArrayList would throw.
				if (count < 0 || count > MAX_ENTRIES) {
					throw new DecoderException("Invalid restraint entry count");
				}
				List<Entry> entries = new ArrayList<>(count);
				for (int index = 0; index < count; index++) {
					// Left-to-right argument evaluation makes the reads follow the encode order
					// field by field. An invalid entry throws IllegalArgumentException partway
					// through reading the buffer.
					entries.add(new Entry(buffer.readVarInt(), buffer.readBoolean(), buffer.readInt(),
						buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(),
						buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readBoolean()));
				}
				return new RestraintStatePayload(version, entries);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, RestraintStatePayload payload) {
				buffer.writeVarInt(payload.protocolVersion());
				// The size written here is at most 512 because the constructor enforced it, so the
				// decoder's count check accepts it.
				buffer.writeVarInt(payload.entries().size());
				for (Entry entry : payload.entries()) {
					buffer.writeVarInt(entry.entityId());
					buffer.writeBoolean(entry.hasCollar());
					// The colour uses a fixed 4-byte int, unlike the varint ids, matching readInt
					// in the decoder.
					buffer.writeInt(entry.collarColor());
					buffer.writeBoolean(entry.hasHandcuffs());
					buffer.writeBoolean(entry.leashed());
					buffer.writeBoolean(entry.endpointIsEntity());
					buffer.writeVarInt(entry.endpointEntityId());
					buffer.writeDouble(entry.endpointX());
					buffer.writeDouble(entry.endpointY());
					buffer.writeDouble(entry.endpointZ());
					buffer.writeBoolean(entry.slack());
				}
			}
		};

	public RestraintStatePayload {
		// The null check precedes size(); an empty list is valid and encodes as a count of 0.
		if (protocolVersion != CURRENT_PROTOCOL_VERSION || entries == null || entries.size() > MAX_ENTRIES) {
			throw new IllegalArgumentException("Invalid restraint state payload");
		}
		// List.copyOf returns an unmodifiable list and throws NullPointerException on null
		// elements, so later changes to the caller's list do not reach the payload.
		entries = List.copyOf(entries);
	}

	public static RestraintStatePayload of(List<Entry> entries) {
		return new RestraintStatePayload(CURRENT_PROTOCOL_VERSION, entries);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
