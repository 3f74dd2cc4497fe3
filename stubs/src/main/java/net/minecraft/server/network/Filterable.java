// Stand-in for Minecraft's Filterable: a raw value with an optional chat-filtered version.
package net.minecraft.server.network;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    /**
     * Only the object form is read here; Minecraft's codec also accepts a bare value.
     */
    public static <T> Codec<Filterable<T>> codec(Codec<T> valueCodec) {
        return RecordCodecBuilder.create(instance -> instance.group(
                valueCodec.fieldOf("raw").forGetter(Filterable::raw),
                valueCodec.optionalFieldOf("filtered").forGetter(Filterable::filtered)
        ).apply(instance, Filterable::new));
    }
}
