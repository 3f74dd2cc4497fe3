// Stand-in for Minecraft's DataComponents: the vanilla stack components the mod uses, registered under the minecraft namespace.
package net.minecraft.core.component;

import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    /**
     * Each type here gets only a saved codec, so its streamCodec() is null, unlike Minecraft,
     * where these types are also network-synchronized.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            builder -> builder.persistent(CustomData.CODEC));
    /**
     * Codec.INT accepts negative damage here, where Minecraft's damage codec takes only
     * non-negative ints.
     */
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            builder -> builder.persistent(Codec.INT));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            builder -> builder.persistent(ComponentSerialization.CODEC));
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color",
            builder -> builder.persistent(DyedItemColor.CODEC));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
            builder -> builder.persistent(ItemEnchantments.CODEC));
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = register("writable_book_content",
            builder -> builder.persistent(WritableBookContent.CODEC));
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content",
            builder -> builder.persistent(WrittenBookContent.CODEC));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                builder.apply(DataComponentType.builder()).build());
    }
}
