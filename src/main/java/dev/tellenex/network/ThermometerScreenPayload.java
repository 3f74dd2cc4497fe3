/*
 * Sends three thermometer readings for a screen as a versioned custom packet payload. On the wire
 * it is a VarInt version followed by three 8-byte doubles in component order, and encode and
 * decode must keep that order. The explicit canonical constructor enforces the value rules for
 * decoded and locally built payloads alike. A packet carrying NaN, an infinity or an out-of-range
 * fraction therefore fails during decoding with IllegalArgumentException and never reaches screen
 * code.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ThermometerScreenPayload(
        int protocolVersion,
        double ambientCelsius,
        double blizzardProbability,
        double activeBlizzardIntensity
) implements CustomPacketPayload {
    public static final int CURRENT_PROTOCOL_VERSION = 1;
    public static final CustomPacketPayload.Type<ThermometerScreenPayload> TYPE =
            new CustomPacketPayload.Type<>(Tellenex.id("thermometer_screen"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ThermometerScreenPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public ThermometerScreenPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The version is checked before the doubles are read, so a bad version raises
                    // DecoderException. Bad values instead surface as IllegalArgumentException
                    // from the constructor that the return statement calls.
                    int version = buffer.readVarInt();
                    if (version != CURRENT_PROTOCOL_VERSION) {
                        throw new DecoderException(
                                "Unsupported thermometer screen protocol: " + version
                        );
                    }
                    return new ThermometerScreenPayload(
                            version,
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble()
                    );
                }

                @Override
                public void encode(
                        RegistryFriendlyByteBuf buffer,
                        ThermometerScreenPayload payload
                ) {
                    buffer.writeVarInt(payload.protocolVersion());
                    buffer.writeDouble(payload.ambientCelsius());
                    buffer.writeDouble(payload.blizzardProbability());
                    buffer.writeDouble(payload.activeBlizzardIntensity());
                }
            };

    /**
     * The version must be 1 and all three values must be finite. Probability and intensity must
     * lie in the closed range 0.0 to 1.0, so 0.0 and 1.0 pass while -0.5 or 1.0000001 throw.
     * Ambient Celsius has no bound beyond being finite, so -40.0 and 60.0 are both accepted.
     */
    public ThermometerScreenPayload(
            int protocolVersion,
            double ambientCelsius,
            double blizzardProbability,
            double activeBlizzardIntensity
    ) {
        if (protocolVersion != CURRENT_PROTOCOL_VERSION) {
            throw new IllegalArgumentException(
                    "Unsupported thermometer screen protocol: " + protocolVersion
            );
        } else if (
                !Double.isFinite(ambientCelsius)
                        || !Double.isFinite(blizzardProbability)
                        || !Double.isFinite(activeBlizzardIntensity)
                        || blizzardProbability < 0.0D
                        || blizzardProbability > 1.0D
                        || activeBlizzardIntensity < 0.0D
                        || activeBlizzardIntensity > 1.0D
        ) {
            throw new IllegalArgumentException("Invalid thermometer screen data");
        }
        // A full canonical constructor must assign every component itself, unlike the compact
        // constructors of the other payloads.
        this.protocolVersion = protocolVersion;
        this.ambientCelsius = ambientCelsius;
        this.blizzardProbability = blizzardProbability;
        this.activeBlizzardIntensity = activeBlizzardIntensity;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
