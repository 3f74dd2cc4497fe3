// Stand-in for Minecraft's UUIDUtil: UUID codecs, both written as the UUID's text.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.UUID;

public final class UUIDUtil {
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(() -> "Invalid UUID " + text + ": " + exception.getMessage());
        }
    }, UUID::toString);
    /**
     * CODEC writes the UUID as text here, unlike Minecraft, whose CODEC writes four ints.
     */
    public static final Codec<UUID> CODEC = STRING_CODEC;

    private UUIDUtil() {
    }
}
