/*
 * Carries one player's full climate state from server to client as a single custom payload. It
 * holds the global, ambient, perceived and body temperatures, shelter, wetness and blizzard
 * exposure, plus the climate settings for fog, snow and heat-overlay fading. The server builds it
 * with from, which merges a PlayerTemperatureSnapshot with a TellenexConfig.Climate section. CODEC
 * writes every field in a fixed order and the client reads them back in that same order. The
 * decoder and the compact constructor both check the protocol version, and the constructor also
 * rejects non-finite numbers, out-of-range fractions and over-long ids, so every instance, sent or
 * received, keeps the same bounds.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;
import dev.tellenex.climate.PlayerTemperatureSnapshot;
import dev.tellenex.core.TellenexConfig;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Complete authoritative global and player climate state. */
public record ClimateStatePayload(int protocolVersion, double globalCelsius, double ambientCelsius, double hazardAmbientCelsius, double hazardStrength,
		double perceivedCelsius, double armorWarmthCelsius, double heatSourceWarmthCelsius, String heatSourceId, double bodyCelsius, double targetBodyCelsius,
		int wetTicks, boolean sheltered, double windChillCelsius, double fogStartCelsius, double fogMaximumCelsius, double fogInitialDistanceBlocks,
		double fogMinimumDistanceBlocks, double globalSnowStartCelsius, boolean underground, double blizzardIntensity, double blizzardExposure,
		double heatOverlayFadeInSeconds, double heatOverlayFadeOutSeconds, boolean hotSand) implements CustomPacketPayload {
	/**
	 * Both sides must agree on this number, because the decoder and the constructor both refuse
	 * any other version. Changing the field layout below therefore needs a new value.
	 */
	public static final int CURRENT_PROTOCOL_VERSION = 6;
	/**
	 * The constructor, the encoder and the decoder all use this one limit, so an id that passes
	 * validation always fits on the wire.
	 */
	private static final int MAX_HEAT_SOURCE_ID_LENGTH = 64;
	public static final Type<ClimateStatePayload> TYPE = new Type<>(Tellenex.id("climate_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClimateStatePayload> CODEC = new StreamCodec<>() {
		/** Reads and validates one climate snapshot. */
		@Override
		public ClimateStatePayload decode(RegistryFriendlyByteBuf buffer) {
			// The version varint comes first, so a mismatched peer is rejected before any later
			// bytes are read as the wrong type.
			int version = buffer.readVarInt();
			if (version != CURRENT_PROTOCOL_VERSION) {
				throw new DecoderException("Unsupported Tellenex climate protocol version: " + version);
			}
			// Java evaluates arguments left to right, so the reads run in constructor parameter
			// order, and that order must match encode exactly. The id string sits between
			// heatSourceWarmthCelsius and bodyCelsius, wetTicks is a varint, and sheltered,
			// underground and hotSand are single booleans. The result goes through the
			// constructor, so a NaN or out-of-range value on the wire fails there with
			// IllegalArgumentException rather than DecoderException.
			return new ClimateStatePayload(version, buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readUtf(MAX_HEAT_SOURCE_ID_LENGTH), buffer.readDouble(),
					buffer.readDouble(), buffer.readVarInt(), buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble(), buffer.readBoolean());
		}

		/** Writes one climate snapshot. */
		@Override
		public void encode(RegistryFriendlyByteBuf buffer, ClimateStatePayload payload) {
			// The order of these writes is the wire format, and any change must be mirrored in
			// decode.
			buffer.writeVarInt(payload.protocolVersion());
			buffer.writeDouble(payload.globalCelsius());
			buffer.writeDouble(payload.ambientCelsius());
			buffer.writeDouble(payload.hazardAmbientCelsius());
			buffer.writeDouble(payload.hazardStrength());
			buffer.writeDouble(payload.perceivedCelsius());
			buffer.writeDouble(payload.armorWarmthCelsius());
			buffer.writeDouble(payload.heatSourceWarmthCelsius());
			buffer.writeUtf(payload.heatSourceId(), MAX_HEAT_SOURCE_ID_LENGTH);
			buffer.writeDouble(payload.bodyCelsius());
			buffer.writeDouble(payload.targetBodyCelsius());
			buffer.writeVarInt(payload.wetTicks());
			buffer.writeBoolean(payload.sheltered());
			buffer.writeDouble(payload.windChillCelsius());
			buffer.writeDouble(payload.fogStartCelsius());
			buffer.writeDouble(payload.fogMaximumCelsius());
			buffer.writeDouble(payload.fogInitialDistanceBlocks());
			buffer.writeDouble(payload.fogMinimumDistanceBlocks());
			buffer.writeDouble(payload.globalSnowStartCelsius());
			buffer.writeBoolean(payload.underground());
			buffer.writeDouble(payload.blizzardIntensity());
			buffer.writeDouble(payload.blizzardExposure());
			buffer.writeDouble(payload.heatOverlayFadeInSeconds());
			buffer.writeDouble(payload.heatOverlayFadeOutSeconds());
			buffer.writeBoolean(payload.hotSand());
		}
	};

	/** Creates a bounded climate payload. */
	public ClimateStatePayload {
		// The version is checked here as well as in decode, so the server cannot build a payload
		// stamped with a different version.
		if (protocolVersion != CURRENT_PROTOCOL_VERSION) {
			throw new IllegalArgumentException("Unsupported Tellenex climate protocol version: " + protocolVersion);
		}
		// Infinity and NaN are refused for every double field, while the int, the booleans and the
		// id are checked separately below.
		requireFinite(globalCelsius, "globalCelsius");
		requireFinite(ambientCelsius, "ambientCelsius");
		requireFinite(hazardAmbientCelsius, "hazardAmbientCelsius");
		requireFinite(hazardStrength, "hazardStrength");
		requireFinite(perceivedCelsius, "perceivedCelsius");
		requireFinite(armorWarmthCelsius, "armorWarmthCelsius");
		requireFinite(heatSourceWarmthCelsius, "heatSourceWarmthCelsius");
		requireFinite(bodyCelsius, "bodyCelsius");
		requireFinite(targetBodyCelsius, "targetBodyCelsius");
		requireFinite(windChillCelsius, "windChillCelsius");
		requireFinite(fogStartCelsius, "fogStartCelsius");
		requireFinite(fogMaximumCelsius, "fogMaximumCelsius");
		requireFinite(fogInitialDistanceBlocks, "fogInitialDistanceBlocks");
		requireFinite(fogMinimumDistanceBlocks, "fogMinimumDistanceBlocks");
		requireFinite(globalSnowStartCelsius, "globalSnowStartCelsius");
		requireFinite(blizzardIntensity, "blizzardIntensity");
		requireFinite(blizzardExposure, "blizzardExposure");
		requireFinite(heatOverlayFadeInSeconds, "heatOverlayFadeInSeconds");
		requireFinite(heatOverlayFadeOutSeconds, "heatOverlayFadeOutSeconds");
		// hazardStrength, blizzardIntensity and blizzardExposure are fractions from 0.0 to 1.0
		// inclusive, so 0.5 passes while 1.0001 or -0.1 throws.
		if (hazardStrength < 0.0 || hazardStrength > 1.0
				|| blizzardIntensity < 0.0 || blizzardIntensity > 1.0 || blizzardExposure < 0.0 || blizzardExposure > 1.0) {
			throw new IllegalArgumentException("Blizzard intensity and exposure must be between zero and one");
		}
		if (wetTicks < 0) {
			throw new IllegalArgumentException("wetTicks must not be negative");
		}
		// Zero is rejected as well as negative values, so each fade duration is strictly positive.
		if (heatOverlayFadeInSeconds <= 0.0 || heatOverlayFadeOutSeconds <= 0.0) {
			throw new IllegalArgumentException("Heat overlay fade durations must be positive");
		}
		// The null check runs before length() is called on the id.
		Objects.requireNonNull(heatSourceId, "heatSourceId");
		if (heatSourceId.length() > MAX_HEAT_SOURCE_ID_LENGTH) {
			throw new IllegalArgumentException("Heat source id is too long");
		}
	}

	/** Converts a server snapshot and configuration reference into one climate payload. */
	public static ClimateStatePayload from(double globalCelsius, PlayerTemperatureSnapshot snapshot, TellenexConfig.Climate config) {
		// fogInitialDistanceChunks is converted to blocks at 16 per chunk, so a setting of 4
		// chunks becomes 64.0 blocks, and every other value passes through unchanged. Snapshot and
		// config values still meet the constructor checks, so an out-of-range value throws here on
		// the server instead of reaching the client.
		return new ClimateStatePayload(CURRENT_PROTOCOL_VERSION, globalCelsius, snapshot.ambientCelsius(), snapshot.hazardAmbientCelsius(),
				snapshot.hazardStrength(), snapshot.perceivedCelsius(), snapshot.armorWarmthCelsius(), snapshot.heatSourceWarmthCelsius(),
				snapshot.heatSourceId(), snapshot.bodyCelsius(), snapshot.targetBodyCelsius(), snapshot.wetTicks(), snapshot.sheltered(),
				snapshot.windChillCelsius(), config.fogStartCelsius(), config.fogMaximumCelsius(), config.fogInitialDistanceChunks() * 16.0,
				config.fogMinimumDistanceBlocks(), config.globalSnowStartCelsius(), snapshot.underground(), snapshot.blizzardIntensity(),
				snapshot.blizzardExposure(), config.heatOverlayFadeInSeconds(), config.heatOverlayFadeOutSeconds(), snapshot.hotSand());
	}

	/** Returns this payload's stable identifier. */
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void requireFinite(double value, String name) {
		if (!Double.isFinite(value)) {
			throw new IllegalArgumentException(name + " must be finite");
		}
	}
}
