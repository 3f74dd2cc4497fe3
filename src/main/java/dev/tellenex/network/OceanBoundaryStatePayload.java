/*
 * Immutable clientbound state for ocean-boundary visuals: three intensities in the range zero to
 * one, plus a sinking flag. On the wire it is prefixed with a protocol version varint that the
 * decoder checks before reading anything else. Decoding and local building both pass through the
 * compact constructor, so the version and range rules hold for every instance. The of and clear
 * factories fill in the current version.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Carries the ocean-boundary fog, shake, blackout and sinking state to the client.
 */
public record OceanBoundaryStatePayload(
	int protocolVersion,
	double fog,
	double shake,
	double blackout,
	boolean sinking
) implements CustomPacketPayload {

	/**
	 * Written first on the wire; a change to the field layout needs a new value here so that
	 * mismatched peers fail at the version check instead of misreading the doubles.
	 */
	public static final int CURRENT_PROTOCOL_VERSION = 1;

	public static final Type<OceanBoundaryStatePayload> TYPE = new Type<>(Tellenex.id("ocean_boundary_state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, OceanBoundaryStatePayload> CODEC =
		new StreamCodec<>() {
			@Override
			public OceanBoundaryStatePayload decode(RegistryFriendlyByteBuf buffer) {
				int protocolVersion = buffer.readVarInt();
				// Checked before any field is read, so a frame from another version fails with a
				// DecoderException rather than being parsed with the wrong layout.
				if (protocolVersion != CURRENT_PROTOCOL_VERSION) {
					throw new DecoderException("Unsupported Tellenex ocean boundary protocol version: " + protocolVersion);
				}
				// Arguments are evaluated left to right, so the reads follow the encode order:
				// fog, shake, blackout, sinking. Out-of-range wire values such as 1.5 then throw
				// IllegalArgumentException from the constructor.
				return new OceanBoundaryStatePayload(
					protocolVersion,
					buffer.readDouble(),
					buffer.readDouble(),
					buffer.readDouble(),
					buffer.readBoolean()
				);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, OceanBoundaryStatePayload payload) {
				// Wire layout: varint version, three 8-byte doubles, then one boolean byte.
				buffer.writeVarInt(payload.protocolVersion());
				buffer.writeDouble(payload.fog());
				buffer.writeDouble(payload.shake());
				buffer.writeDouble(payload.blackout());
				buffer.writeBoolean(payload.sinking());
			}
		};

	/**
	 * @throws IllegalArgumentException if the protocol version or a visual intensity is outside the fixed contract
	 */
	public OceanBoundaryStatePayload {
		if (protocolVersion != CURRENT_PROTOCOL_VERSION) {
			throw new IllegalArgumentException("Unsupported Tellenex ocean boundary protocol version: " + protocolVersion);
		}
		// The sinking flag has no constraint; only the three intensities are range-checked.
		validateUnitInterval(fog, "fog");
		validateUnitInterval(shake, "shake");
		validateUnitInterval(blackout, "blackout");
	}

	public static OceanBoundaryStatePayload of(
		double fog,
		double shake,
		double blackout,
		boolean sinking
	) {
		return new OceanBoundaryStatePayload(CURRENT_PROTOCOL_VERSION, fog, shake, blackout, sinking);
	}

	public static OceanBoundaryStatePayload clear() {
		// The all-zero, not-sinking state, which passes every range check.
		return of(0.0D, 0.0D, 0.0D, false);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void validateUnitInterval(double value, String name) {
		// isFinite is needed because NaN fails both comparisons: NaN < 0 and NaN > 1 are both
		// false, so NaN would otherwise be accepted. The bounds are inclusive, so 0.0 and 1.0 are
		// valid.
		if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) {
			throw new IllegalArgumentException(name + " must be between zero and one");
		}
	}
}
