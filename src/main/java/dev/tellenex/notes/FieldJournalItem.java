/*
 * Defines a writable book item whose properties carry an empty writable-book content component
 * from the start, so a fresh journal has the component present but no pages.
 */
package dev.tellenex.notes;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.WritableBookItem;
import net.minecraft.world.item.component.WritableBookContent;

public final class FieldJournalItem extends WritableBookItem {
    public FieldJournalItem(Item.Properties properties) {
        super(properties.component(
                DataComponents.WRITABLE_BOOK_CONTENT,
                WritableBookContent.EMPTY
        ));
    }
}
