/*
 * Holds one published book together with its id, publisher and publication time, plus a codec that
 * stores it under snake_case field names. The compact constructor checks the metadata and then
 * replaces the book with whatever PublicationBooks.sanitize returns. Both newly built and decoded
 * entries therefore hold the sanitized book, and that sanitized book is what the catalogue
 * compares when it looks for duplicates.
 */
package dev.tellenex.notes.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.notes.PublicationBooks;

import java.util.UUID;

import net.minecraft.world.item.component.WrittenBookContent;

public record PublicationEntry(
        UUID id,
        UUID publisherId,
        String publisherName,
        WrittenBookContent book,
        long publishedAtEpochMillis) {
    /**
     * UUIDs are saved as strings, and a malformed string makes UUID.fromString throw during
     * decoding.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<PublicationEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("id").forGetter(PublicationEntry::id),
            UUID_CODEC.fieldOf("publisher_id").forGetter(PublicationEntry::publisherId),
            Codec.STRING.fieldOf("publisher_name").forGetter(PublicationEntry::publisherName),
            WrittenBookContent.CODEC.fieldOf("book").forGetter(PublicationEntry::book),
            Codec.LONG.fieldOf("published_at_epoch_millis").forGetter(PublicationEntry::publishedAtEpochMillis))
            .apply(instance, PublicationEntry::new));

    /**
     * Throws IllegalArgumentException for a null id or publisher id, for a null, blank or
     * over-64-character publisher name, or for a negative timestamp. A timestamp of exactly 0 is
     * accepted.
     */
    public PublicationEntry {
        if (id == null
                || publisherId == null
                || publisherName == null
                || publisherName.isBlank()
                || publisherName.length() > 64
                || publishedAtEpochMillis < 0L) {
            throw new IllegalArgumentException("Invalid publication metadata");
        }
        book = PublicationBooks.sanitize(book);
    }

    /**
     * Returns the raw, unfiltered variant of the sanitized book's title.
     */
    public String title() {
        return this.book.title().raw();
    }

    public String author() {
        return this.book.author();
    }
}
