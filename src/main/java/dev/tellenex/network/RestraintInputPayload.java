/*
 * Serverbound request for one of four restraint actions, with a target entity id where -1 means no
 * target. The action travels as its enum ordinal, so the order of the constants is part of the
 * wire format. The decoder checks the version and the ordinal range before building the record,
 * and the constructor then checks the version, a non-null action and the target range.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Requests a server-authoritative restraint interaction. */
public record RestraintInputPayload(int protocolVersion, Action action, int targetEntityId) implements CustomPacketPayload {

	public static final int CURRENT_PROTOCOL_VERSION = 1;

	/**
	 * The ordinals 0 to 3 are what goes on the wire; reordering or inserting constants changes
	 * what peers see for an existing number.
	 */
	public enum Action {HOLD_APPLICATION, STRUGGLE_ATTACK, STRUGGLE_USE, START_ESCAPE}

	public static final Type<RestraintInputPayload> TYPE = new Type<>(Tellenex.id("restraint_input"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RestraintInputPayload> CODEC =
		new StreamCodec<>() {
			@Override
			public RestraintInputPayload decode(RegistryFriendlyByteBuf buffer) {
				int version = buffer.readVarInt();
				if (version != CURRENT_PROTOCOL_VERSION) {
					throw new DecoderException("Unsupported restraint input protocol version: " + version);
				}
				int ordinal = buffer.readVarInt();
				// The bounds check comes before indexing values(), so an unknown ordinal such as 4
				// or -1 from a peer becomes a DecoderException rather than an
				// ArrayIndexOutOfBoundsException.
				if (ordinal < 0 || ordinal >= Action.values().length) {
					throw new DecoderException("Unknown restraint input action: " + ordinal);
				}
				return new RestraintInputPayload(version, Action.values()[ordinal], buffer.readVarInt());
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, RestraintInputPayload payload) {
				buffer.writeVarInt(payload.protocolVersion());
				buffer.writeVarInt(payload.action().ordinal());
				// A target of -1 is written as a varint; a negative value still round-trips, using
				// the full five varint bytes.
				buffer.writeVarInt(payload.targetEntityId());
			}
		};

	public RestraintInputPayload {
		// -1 is the only negative target allowed. Any action may carry any target id of -1 or
		// more, since the two fields are not cross-checked.
		if (protocolVersion != CURRENT_PROTOCOL_VERSION || action == null || targetEntityId < -1) {
			throw new IllegalArgumentException("Invalid restraint input payload");
		}
	}

	public static RestraintInputPayload hold(int targetEntityId) {
		// This is the only factory that sets a real target.
		return new RestraintInputPayload(CURRENT_PROTOCOL_VERSION, Action.HOLD_APPLICATION, targetEntityId);
	}

	public static RestraintInputPayload action(Action action) {
		// Always sends -1 as the target. A null action throws from the constructor.
		return new RestraintInputPayload(CURRENT_PROTOCOL_VERSION, action, -1);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
