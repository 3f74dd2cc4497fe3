/*
 * Builds written-book items from lore document definitions and later recognizes them by an id
 * stored in the item's custom data. create writes that id under DOCUMENT_TAG, and documentId reads
 * it back. markRead calls documentId before recording the discovery through LoreDiscoveryService,
 * so items that lack the id are ignored.
 */
package dev.tellenex.story;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

public final class LoreBooks {
    /**
     * create stores the document id in the stack's custom data under this key, and documentId
     * reads the same key, so both depend on it.
     */
    public static final String DOCUMENT_TAG = "tellenex_lore_document";

    private LoreBooks() {
    }

    public static ItemStack create(LoreDocumentDefinition document) {
        List<Filterable<Component>> pages = document.pageKeys().stream()
            .map(key -> Filterable.<Component>passThrough(Component.translatable(key)))
            .toList();
        // The plain title goes into the book content, while the translated title key becomes the
        // displayed item name. Each page is a translation key, so pages are localized rather than
        // stored as text. The 0 and false arguments follow the WrittenBookContent constructor
        // order for generation and resolved.
        WrittenBookContent content = new WrittenBookContent(
            Filterable.passThrough(document.title()), document.author(), 0, pages, false);
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(document.titleKey()));
        CompoundTag marker = new CompoundTag();
        marker.putString(DOCUMENT_TAG, document.id());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
        return stack;
    }

    public static Optional<String> documentId(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return Optional.empty();
        }
        // A missing key yields the empty default, so an absent id and a blank id both mean the
        // stack is not a lore book.
        String id = customData.copyTag().getStringOr(DOCUMENT_TAG, "");
        return id.isBlank() ? Optional.empty() : Optional.of(id);
    }

    public static boolean markRead(ServerPlayer player, ItemStack stack) {
        Optional<String> documentId = documentId(stack);
        if (documentId.isEmpty()) {
            return false;
        }
        boolean discovered = new LoreDiscoveryService(player.level().getServer())
            .discover(player.getUUID(), documentId.get());
        // The chat message is sent only when discover returns true, and markRead returns that same
        // value.
        if (discovered) {
            player.sendSystemMessage(Component.translatable(
                "message.tellenex.lore.discovered", stack.getHoverName()));
        }
        return discovered;
    }
}
