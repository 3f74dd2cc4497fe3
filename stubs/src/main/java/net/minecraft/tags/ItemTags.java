// Stand-in for Minecraft's ItemTags: the item tags the mod checks, with their vanilla members fixed here.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ItemTags {
    private static final Map<TagKey<Item>, Set<Item>> MEMBERS = new HashMap<>();

    public static final TagKey<Item> HEAD_ARMOR = create("head_armor", Items.LEATHER_HELMET);
    public static final TagKey<Item> CHEST_ARMOR = create("chest_armor", Items.LEATHER_CHESTPLATE);
    public static final TagKey<Item> LEG_ARMOR = create("leg_armor", Items.LEATHER_LEGGINGS);
    public static final TagKey<Item> FOOT_ARMOR = create("foot_armor", Items.LEATHER_BOOTS);

    private ItemTags() {
    }

    /** Whether the item is a member of the tag. */
    public static boolean contains(TagKey<Item> tag, Item item) {
        return MEMBERS.getOrDefault(tag, Set.of()).contains(item);
    }

    private static TagKey<Item> create(String path, Item... members) {
        TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
        MEMBERS.put(tag, Set.of(members));
        return tag;
    }
}
