// Stand-in for Minecraft's WritableBookContent: the pages of a book and quill.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
    public static final WritableBookContent EMPTY = new WritableBookContent(List.of());
    public static final Codec<WritableBookContent> CODEC = Filterable.codec(Codec.STRING).listOf()
            .xmap(WritableBookContent::new, WritableBookContent::pages);
}
