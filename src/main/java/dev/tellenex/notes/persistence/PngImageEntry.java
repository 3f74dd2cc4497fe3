/*
 * Defines the immutable metadata record for one uploaded PNG image, identified by its hash, and a
 * codec that stores it as a map of snake_case fields. The codec builds entries through the same
 * compact constructor, so decoded values face the same checks as new ones. Any check that fails
 * throws IllegalArgumentException, so an invalid entry is never created.
 */
package dev.tellenex.notes.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.notes.PngImageModel;

import java.util.UUID;

public record PngImageEntry(String hash, UUID authorId, String authorName, int width, int height, int byteCount,
        long uploadedAtEpochMillis) {
    /**
     * UUIDs are stored in their canonical string form, and UUID.fromString throws on a malformed
     * string while decoding.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    /**
     * The intRange codecs reject an out-of-range width, height or byte count at decode time, using
     * the same bounds the constructor applies. The hash, author name and timestamp are checked
     * only by the constructor.
     */
    public static final Codec<PngImageEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("hash").forGetter(PngImageEntry::hash),
            UUID_CODEC.fieldOf("author_id").forGetter(PngImageEntry::authorId),
            Codec.STRING.fieldOf("author_name").forGetter(PngImageEntry::authorName),
            Codec.intRange(1, PngImageModel.MAX_DIMENSION).fieldOf("width").forGetter(PngImageEntry::width),
            Codec.intRange(1, PngImageModel.MAX_DIMENSION).fieldOf("height").forGetter(PngImageEntry::height),
            Codec.intRange(1, PngImageModel.MAX_BYTES).fieldOf("byte_count").forGetter(PngImageEntry::byteCount),
            Codec.LONG.fieldOf("uploaded_at_epoch_millis").forGetter(PngImageEntry::uploadedAtEpochMillis))
            .apply(instance, PngImageEntry::new));

    public PngImageEntry {
        if (!PngImageModel.validHash(hash)) {
            throw new IllegalArgumentException("Invalid PNG hash");
        }
        // The author name must be non-blank and at most 64 characters long, so a name of 65
        // characters is rejected here.
        if (authorId == null || authorName == null || authorName.isBlank() || authorName.length() > 64) {
            throw new IllegalArgumentException("Invalid PNG author");
        }
        // Width and height must each lie in 1..MAX_DIMENSION and byteCount in 1..MAX_BYTES, which
        // refuses zero-sized or empty images. The timestamp may be zero but not negative.
        if (width < 1 || width > PngImageModel.MAX_DIMENSION
                || height < 1 || height > PngImageModel.MAX_DIMENSION
                || byteCount < 1 || byteCount > PngImageModel.MAX_BYTES
                || uploadedAtEpochMillis < 0L) {
            throw new IllegalArgumentException("Invalid PNG metadata");
        }
    }
}
