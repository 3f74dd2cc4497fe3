package dev.tellenex.notes;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * The stored form of a published book. Only the raw title, the author and the raw pages are kept,
 * so two publications of the same text compare equal whatever copy they were made from.
 */
public final class PublicationBooks {
    private PublicationBooks() {
    }

    /**
     * Drops filtered variants, sets the generation to original and marks the pages resolved.
     * Deterministic and idempotent: sanitize(sanitize(book)) equals sanitize(book).
     */
    public static WrittenBookContent sanitize(WrittenBookContent book) {
        if (book == null) {
            throw new IllegalArgumentException("Invalid publication book");
        }
        List<Filterable<Component>> pages = book.pages().stream()
                .map(page -> Filterable.passThrough(page.raw()))
                .toList();
        return new WrittenBookContent(Filterable.passThrough(book.title().raw()), book.author(), 0, pages, true);
    }

    /** A copy handed out from the catalog is one generation below the stored original. */
    static WrittenBookContent copyOf(WrittenBookContent book) {
        return new WrittenBookContent(book.title(), book.author(), 1, book.pages(), book.resolved());
    }
}
