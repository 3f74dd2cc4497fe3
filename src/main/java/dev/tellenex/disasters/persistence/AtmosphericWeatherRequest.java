/*
 * Pairs an event id with whether that event asks for thunder, and serialises the pair as an
 * event_id string and a thunder boolean.
 */
package dev.tellenex.disasters.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

public record AtmosphericWeatherRequest(UUID eventId, boolean thunder) {
    /**
     * UUIDs are stored in their standard text form and parsed back with UUID.fromString.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<AtmosphericWeatherRequest> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("event_id").forGetter(AtmosphericWeatherRequest::eventId),
            Codec.BOOL.fieldOf("thunder").forGetter(AtmosphericWeatherRequest::thunder)
    ).apply(instance, AtmosphericWeatherRequest::new));
}
