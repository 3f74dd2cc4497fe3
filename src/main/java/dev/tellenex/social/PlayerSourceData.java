/*
 * Records which player a stack came from in the stack's custom data, as a UUID string and a name,
 * and gives the stack a translated display name that includes that name. read returns the pair
 * only when both fields are present and the UUID parses. That lets a recipe carry the source from
 * an ingredient onto its result.
 */
package dev.tellenex.social;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PlayerSourceData {
    static final String SOURCE_UUID_TAG = "tellenex_source_uuid";
    static final String SOURCE_NAME_TAG = "tellenex_source_name";

    private PlayerSourceData() {
    }

    public static void apply(ItemStack stack, UUID sourceId, String sourceName, String nameKey) {
        CompoundTag tag = new CompoundTag();
        tag.putString(SOURCE_UUID_TAG, sourceId.toString());
        tag.putString(SOURCE_NAME_TAG, sourceName);
        // Sets the custom data component to a new compound holding only these two keys, replacing
        // whatever custom data the stack had.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(nameKey, sourceName));
    }

    public static Optional<Source> read(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return Optional.empty();
        }
        // copyTag gives a separate compound, so reading leaves the stack's own data untouched.
        CompoundTag tag = customData.copyTag();
        String id = tag.getStringOr(SOURCE_UUID_TAG, "");
        String name = tag.getStringOr(SOURCE_NAME_TAG, "");
        // A missing or blank field means no source, and an unparsable UUID string is also reported
        // as empty rather than thrown.
        if (id.isBlank() || name.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new Source(UUID.fromString(id), name));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public record Source(UUID playerId, String name) {
    }
}
