/*
 * Tests PNG images on journal pages across server and client. An upload is validated, stored under
 * its content hash on the server and in PngLibrarySavedData, and its page token is put on the
 * clipboard; a journal page holding that token makes the client request the image, receive it in
 * chunks, cache it by hash and show it. Other tests cover the parts alone: validation reasons,
 * chunk assembly per owner, library limits, the client cache refusing content that does not match
 * its hash, and parsing of page tokens.
 */
package dev.tellenex.notes;

import static dev.tellenex.testing.TellenexFixture.assertPrintedLine;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.client.JournalPngTextures;
import dev.tellenex.client.PngClientCache;
import dev.tellenex.network.PngTransferChunkPayload;
import dev.tellenex.notes.persistence.PngImageEntry;
import dev.tellenex.notes.persistence.PngLibrarySavedData;
import dev.tellenex.testing.TellenexFixture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PngPagesTest {
    @Test
    void anUploadedPngIsStoredAndItsJournalPageLoadsTheImageOnTheClient(@TempDir Path folder) throws IOException {
        byte[] image = png(40, 20);
        // The hash comes from validation, the same value used to name the stored file and the page
        // token.
        String hash = PngImageModel.validate(image).hash();
        Path file = Files.write(folder.resolve("picture.png"), image);
        ServerPlayer player = TellenexFixture.player();
        ItemStack held = player.getMainHandItem();
        try {
            List<String> uploaded = TellenexFixture.enter("/tellenexpng upload " + file, ":wait 2");
            assertPrintedLine(uploaded, "Uploading in 1 parts...");
            assertPrintedLine(uploaded, "Image stored: " + hash);
            // The upload puts the page token, png: followed by the hash, on the client clipboard.
            assertEquals("png:" + hash, TellenexFixture.host().client().keyboardHandler.getClipboard());
            // The server keeps the uploaded bytes unchanged in a file named by the hash.
            assertArrayEquals(image, Files.readAllBytes(serverFile(hash)));
            // The same bytes again hash the same, so the second upload is reported as already
            // stored.
            assertPrintedLine(TellenexFixture.enter("/tellenexpng upload " + file, ":wait 2"), "Image already stored: " + hash);

            // Pasting the clipboard puts the token on the journal page; signing and using it opens
            // the page that loads the image.
            TellenexFixture.enter(":give tellenex:field_journal", ":paste", ":sign Pictures", ":use");
            assertPrintedLine(TellenexFixture.enter(":screen"), "[screen] Loading image...");
            // The image arrives within two ticks.
            assertPrintedLine(TellenexFixture.enter(":wait 2"), "Image received: " + hash);
            // The 40 by 20 image is shown 110 wide, so its height keeps the 2 to 1 ratio: 20 times
            // 110 over 40 is 55.
            assertPrintedLine(TellenexFixture.enter(":screen"), "[screen] [image tellenex:journal_png/" + hash + " 110x55]");
            assertEquals(JournalPngTextures.Status.READY, JournalPngTextures.resolve(hash).status());
        } finally {
            TellenexFixture.host().client().setScreen(null);
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            // The library entry, the server file, the client cache file and loaded textures are
            // all removed, so a later upload is not reported as already stored.
            library().remove(hash);
            Files.deleteIfExists(serverFile(hash));
            Files.deleteIfExists(PngClientCache.path(hash));
            JournalPngTextures.clear();
        }
    }

    @Test
    void refusedUploadsAndUnknownImagesAreAnsweredWithTheirReason(@TempDir Path folder) throws IOException {
        // The content decides, not the .png file name.
        Path text = Files.writeString(folder.resolve("notes.png"), "not an image, only some words in a file");
        assertPrintedLine(TellenexFixture.enter("/tellenexpng upload " + text, ":wait 2"), "The file is not a PNG image.");
        // A path with no file is answered with the path it could not read.
        assertPrintedLine(TellenexFixture.enter("/tellenexpng upload " + folder.resolve("missing.png")),
                "Could not read " + folder.resolve("missing.png") + ".");

        String unknown = "0".repeat(64);
        // An unknown hash reports LOADING at first while its request to the server is pending.
        assertEquals(JournalPngTextures.Status.LOADING, JournalPngTextures.resolve(unknown).status());
        // The server answers within two ticks that it has no such image.
        assertPrintedLine(TellenexFixture.enter(":wait 2"), "Image not found: " + unknown);
        JournalPngTextures.clear();
    }

    @Test
    void theClientCachesOnlyATransferWhoseContentMatchesItsHash() throws IOException {
        // Starts the host so the client cache has a folder.
        TellenexFixture.host();
        byte[] image = png(3, 3);
        String hash = PngImageModel.validate(image).hash();
        String other = PngImageModel.validate(png(2, 2)).hash();

        // The bytes do not hash to the hash the chunk names, so nothing is written under that
        // hash.
        assertEquals(PngClientCache.ReceiveResult.REJECTED, PngClientCache.receive(new PngTransferChunkPayload(other, 0, 1, image)));
        assertFalse(Files.exists(PngClientCache.path(other)));
        assertEquals(PngClientCache.ReceiveResult.STORED, PngClientCache.receive(new PngTransferChunkPayload(hash, 0, 1, image)));
        assertArrayEquals(image, Files.readAllBytes(PngClientCache.path(hash)));
        // A hash holding a path step is refused before it becomes a file path.
        assertThrows(IllegalArgumentException.class, () -> PngClientCache.path("../" + hash));
        Files.delete(PngClientCache.path(hash));
    }

    @Test
    void validationNamesWhyAFileIsNotAnAcceptablePng() throws IOException {
        byte[] image = png(4, 2);
        PngImageModel.Metadata metadata = PngImageModel.validate(image);
        assertEquals(List.of(4, 2, image.length), List.of(metadata.width(), metadata.height(), metadata.byteCount()));

        byte[] badCrc = image.clone();
        // Bytes 0 to 28 hold the 8-byte signature and the 4-byte length, 4-byte type and 13-byte
        // data of the header chunk, so index 29 starts that chunk's checksum.
        badCrc[29] ^= 1;
        // One extra byte after the image end counts as malformed.
        byte[] trailing = Arrays.copyOf(image, image.length + 1);
        byte[] notPng = image.clone();
        // The second signature byte is changed, so the file no longer starts as a PNG.
        notPng[1] = 'J';
        assertReason(PngImageModel.Reason.EMPTY, new byte[0]);
        assertReason(PngImageModel.Reason.TOO_LARGE, new byte[PngImageModel.MAX_BYTES + 1]);
        assertReason(PngImageModel.Reason.NOT_PNG, notPng);
        // An image one pixel wider than allowed is refused for its dimensions.
        assertReason(PngImageModel.Reason.INVALID_DIMENSIONS, png(PngImageModel.MAX_DIMENSION + 1, 1));
        assertReason(PngImageModel.Reason.MALFORMED, badCrc);
        assertReason(PngImageModel.Reason.MALFORMED, trailing);
    }

    @Test
    void chunksMustArriveInOrderAtFullSizeAndEachOwnerKeepsItsOwnTransfer() {
        PngChunkAssembler<String> assembler = new PngChunkAssembler<>();
        byte[] full = new byte[PngImageModel.NETWORK_CHUNK_BYTES];
        byte[] tail = {1, 2, 3};
        // One full chunk and three leftover bytes need two chunks.
        assertEquals(2, PngImageModel.chunkCount(full.length + tail.length));

        assertEquals(PngChunkAssembler.Status.PENDING, assembler.accept("a", "t", 0, 2, full).status());
        // Owner b has no transfer named t, so its chunk is refused and a's transfer is left alone.
        assertEquals(PngChunkAssembler.Status.REJECTED, assembler.accept("b", "t", 1, 2, tail).status());
        // The last chunk completes the transfer and returns the joined bytes, full chunk first.
        byte[] joined = assembler.accept("a", "t", 1, 2, tail).bytes();
        assertEquals(full.length + 3, joined.length);
        assertEquals(3, joined[joined.length - 1]);

        // A chunk before the last must be full size, so a short first chunk is refused.
        assertEquals(PngChunkAssembler.Status.REJECTED, assembler.accept("a", "t", 0, 2, tail).status());
        assembler.accept("a", "t", 0, 3, full);
        // Skipping chunk 1 is refused, and the refusal ends the transfer, so the next line's chunk
        // 1 is refused too.
        assertEquals(PngChunkAssembler.Status.REJECTED, assembler.accept("a", "t", 2, 3, tail).status());
        assertEquals(PngChunkAssembler.Status.REJECTED, assembler.accept("a", "t", 1, 3, full).status());
        // A transfer may not announce more than the chunk limit.
        assertEquals(PngChunkAssembler.Status.REJECTED,
                assembler.accept("a", "t", 0, PngImageModel.MAX_NETWORK_CHUNKS + 1, full).status());
    }

    @Test
    void theLibraryKeepsThirtyTwoImagesPerAuthorAndTwoHundredFiftySixInAll() {
        PngLibrarySavedData library = new PngLibrarySavedData();
        UUID author = UUID.randomUUID();
        for (int index = 0; index < PngImageModel.MAX_IMAGES_PER_AUTHOR; index++) {
            assertEquals(PngLibrarySavedData.AddResult.ADDED, library.add(entry(index, author)));
        }
        // An existing hash is reported as EXISTS before the author's limit is checked.
        assertEquals(PngLibrarySavedData.AddResult.EXISTS, library.add(entry(0, author)));
        assertEquals(PngLibrarySavedData.AddResult.AUTHOR_LIMIT, library.add(entry(32, author)));

        // New random authors fill the library up to the global limit without meeting the
        // per-author limit.
        for (int index = 32; index < PngImageModel.MAX_IMAGES_GLOBAL; index++) {
            library.add(entry(index, UUID.randomUUID()));
        }
        // Once full, a new image is refused for the global limit and the size stays at that limit.
        assertEquals(PngLibrarySavedData.AddResult.GLOBAL_LIMIT, library.add(entry(999, UUID.randomUUID())));
        assertEquals(PngImageModel.MAX_IMAGES_GLOBAL, library.size());
    }

    @Test
    void aPageTokenIsThePrefixAndALowercaseHash() {
        String hash = "ab".repeat(32);
        // Whitespace around the token is ignored when parsing.
        assertEquals(Optional.of(hash), JournalPngPage.parse("  " + JournalPngPage.token(hash) + "\n"));
        // The prefix is matched case-sensitively, and so is the hash, which must be lowercase.
        assertTrue(JournalPngPage.parse("PNG:" + hash).isEmpty());
        assertTrue(JournalPngPage.parse("png:" + hash.toUpperCase()).isEmpty());
        // A token is only made from a full hash.
        assertThrows(IllegalArgumentException.class, () -> JournalPngPage.token("ab"));
    }

    private static void assertReason(PngImageModel.Reason reason, byte[] bytes) {
        // Validation must throw, and the exception must carry the expected reason.
        assertEquals(reason, assertThrows(PngImageModel.ValidationException.class, () -> PngImageModel.validate(bytes)).reason());
    }

    private static PngImageEntry entry(int index, UUID author) {
        // Sixteen hex digits of the index repeated four times make a distinct 64-character hash:
        // index 32 gives 0000000000000020 four times.
        return new PngImageEntry(HexFormat.of().toHexDigits((long) index).repeat(4), author, "Author", 1, 1, 10, 0L);
    }

    /** A PNG of random colour, so each image has its own hash. */
    static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One pixel gets a random 24-bit colour, so images of the same size almost surely hash
        // apart.
        image.setRGB(0, 0, ThreadLocalRandom.current().nextInt(1 << 24));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static Path serverFile(String hash) {
        // Stored images live in tellenex_png under the world folder, one file per hash.
        return TellenexFixture.server().getWorldPath(LevelResource.ROOT).resolve("tellenex_png").resolve(hash + ".png");
    }

    private static PngLibrarySavedData library() {
        return TellenexFixture.server().getDataStorage().computeIfAbsent(PngLibrarySavedData.TYPE);
    }

}
