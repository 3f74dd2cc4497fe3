/*
 * Clientbound radiation severity in the range zero to one, prefixed on the wire by a protocol
 * version varint. The decoder rejects another version before reading the double. The compact
 * constructor re-checks the version and the range, so decoded and locally built payloads obey the
 * same rules; of supplies the current version.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends a player's radiation severity to the client. */
public record RadiationStatePayload(int protocolVersion, double severity) implements CustomPacketPayload {

	public static final int CURRENT_PROTOCOL_VERSION = 1;

	public static final Type<RadiationStatePayload> TYPE = new Type<>(Tellenex.id("radiation_state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RadiationStatePayload> CODEC =
		new StreamCodec<>() {
			@Override
			public RadiationStatePayload decode(RegistryFriendlyByteBuf buffer) {
				int version = buffer.readVarInt();
				if (version != CURRENT_PROTOCOL_VERSION) {
					throw new DecoderException("Unsupported Tellenex radiation protocol version: " + version);
				}
				// A decoded severity that is NaN or out of range surfaces as
				// IllegalArgumentException from the constructor, not as DecoderException.
				return new RadiationStatePayload(version, buffer.readDouble());
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, RadiationStatePayload payload) {
				// Wire layout: varint version followed by one 8-byte double.
				buffer.writeVarInt(payload.protocolVersion());
				buffer.writeDouble(payload.severity());
			}
		};

	/**
	 * @throws IllegalArgumentException if the protocol version or severity is outside the fixed contract
	 */
	public RadiationStatePayload {
		if (protocolVersion != CURRENT_PROTOCOL_VERSION) {
			throw new IllegalArgumentException("Unsupported Tellenex radiation protocol version: " + protocolVersion);
		}
		// The isFinite test rejects NaN and infinities, which the comparisons alone would let
		// through for NaN. The bounds are inclusive, so 0.0 means no severity and 1.0 is still
		// valid.
		if (!Double.isFinite(severity) || severity < 0.0D || severity > 1.0D) {
			throw new IllegalArgumentException("Radiation severity must be between zero and one");
		}
	}

	public static RadiationStatePayload of(double severity) {
		return new RadiationStatePayload(CURRENT_PROTOCOL_VERSION, severity);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
