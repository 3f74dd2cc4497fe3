// Stand-in for Minecraft's CompoundTag: named string values, copied and compared by content.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

/**
 * Holds only strings, unlike Minecraft's, which holds any tag type.
 */
public final class CompoundTag {
    /** Saved as a map of its named strings. */
    public static final Codec<CompoundTag> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING).xmap(strings -> {
        CompoundTag tag = new CompoundTag();
        tag.strings.putAll(strings);
        return tag;
    }, tag -> tag.strings);

    private final Map<String, String> strings = new LinkedHashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public String getStringOr(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.strings.putAll(strings);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.strings.equals(strings);
    }

    @Override
    public int hashCode() {
        return strings.hashCode();
    }

    /**
     * Map text, not Minecraft's SNBT.
     */
    @Override
    public String toString() {
        return strings.toString();
    }
}
