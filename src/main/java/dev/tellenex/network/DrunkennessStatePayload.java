/*
 * Carries a player's drunkenness level and its remaining ticks as three varints: version, level
 * and remaining ticks. The server builds it through of, which stamps the current version. The
 * client decodes it with CODEC, which rejects any other version before reading further. Both paths
 * pass through the constructor, which accepts levels 0 to 3 and a non-negative tick count.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Complete authoritative drunkenness state. */
public record DrunkennessStatePayload(int protocolVersion, int level, int remainingTicks) implements CustomPacketPayload {
	public static final int CURRENT_PROTOCOL_VERSION = 1;
	public static final Type<DrunkennessStatePayload> TYPE = new Type<>(Tellenex.id("drunkenness_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, DrunkennessStatePayload> CODEC = new StreamCodec<>() {
		/** Reads and validates one drunkenness snapshot. */
		@Override
		public DrunkennessStatePayload decode(RegistryFriendlyByteBuf buffer) {
			int version = buffer.readVarInt();
			if (version != CURRENT_PROTOCOL_VERSION) {
				throw new DecoderException("Unsupported Tellenex drunkenness protocol version: " + version);
			}
			// Level and ticks are read in the same order encode writes them, and a level of 4 or
			// negative ticks arriving here throws IllegalArgumentException from the constructor.
			return new DrunkennessStatePayload(version, buffer.readVarInt(), buffer.readVarInt());
		}

		/** Writes one drunkenness snapshot. */
		@Override
		public void encode(RegistryFriendlyByteBuf buffer, DrunkennessStatePayload payload) {
			buffer.writeVarInt(payload.protocolVersion());
			buffer.writeVarInt(payload.level());
			buffer.writeVarInt(payload.remainingTicks());
		}
	};

	/** Validates the level range (0 to 3) and remaining duration. */
	public DrunkennessStatePayload {
		if (protocolVersion != CURRENT_PROTOCOL_VERSION) {
			throw new IllegalArgumentException("Unsupported drunkenness protocol version: " + protocolVersion);
		}
		// Level 0 with 0 ticks passes, and so does level 3 with 1200 ticks. A level of 4, a level
		// of -1 or -1 ticks throws.
		if (level < 0 || level > 3 || remainingTicks < 0) {
			throw new IllegalArgumentException("Invalid drunkenness state");
		}
	}

	/** Creates a snapshot for the current protocol. */
	public static DrunkennessStatePayload of(int level, int remainingTicks) {
		return new DrunkennessStatePayload(CURRENT_PROTOCOL_VERSION, level, remainingTicks);
	}

	/** Returns this payload's stable identifier. */
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
