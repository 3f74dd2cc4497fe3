/*
 * Tests publishing signed journals and the publication catalog. The first test runs the commands
 * in the running test server: publish the held book, refuse it again, list it and get a copy into
 * the inventory. The others test PublicationBooks and PublicationCatalogSavedData alone:
 * sanitizing keeps only raw text, adding refuses exact repeats and a publisher's duplicate content
 * ahead of both limits, loading from JSON keeps entries within the per-publisher limit, and
 * listing puts newer entries first. Catalog entries are built from the same book helper, so
 * content differs only by title and page text.
 */
package dev.tellenex.notes;

import static dev.tellenex.testing.TellenexFixture.assertPrintedLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.tellenex.notes.persistence.PublicationCatalogSavedData;
import dev.tellenex.notes.persistence.PublicationCatalogSavedData.AddResult;
import dev.tellenex.notes.persistence.PublicationEntry;
import dev.tellenex.testing.TellenexFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

import org.junit.jupiter.api.Test;

class PublicationsTest {
    /**
     * Captures the 36-character UUID of the new publication from the confirmation line.
     */
    private static final Pattern PUBLISHED = Pattern.compile("Published \"Tides\" as ([0-9a-f-]{36})\\.");

    @Test
    void aSignedJournalIsPublishedListedCopiedAndRefusedASecondTime() {
        ServerPlayer player = TellenexFixture.player();
        ItemStack held = player.getMainHandItem();
        List<UUID> published = new ArrayList<>();
        try {
            // An empty hand is emptied first so the refusal message can be checked.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            assertPrintedLine(TellenexFixture.enter("/tellenex publication publish"), "Hold a written book in your main hand.");
            TellenexFixture.enter(":give tellenex:field_journal", ":write Tide tables for the north shore", ":sign Tides");
            List<String> printed = TellenexFixture.enter("/tellenex publication publish");
            Matcher matcher = printed.stream().map(PUBLISHED::matcher).filter(Matcher::matches).findFirst()
                    .orElseThrow(() -> new AssertionError("not published: " + printed));
            String id = matcher.group(1);
            // The id is recorded at once so the finally block can remove the publication even if a
            // later check fails.
            published.add(UUID.fromString(id));

            assertPrintedLine(TellenexFixture.enter("/tellenex publication publish"), "This book is already published.");
            assertPrintedLine(TellenexFixture.enter("/tellenex publication list"), id + ": \"Tides\" by Player, published by Player");
            assertPrintedLine(TellenexFixture.enter("/tellenex publication get " + id), "You got a copy of \"Tides\".");
            // The copy handed out is generation 1, one step from the published original.
            assertTrue(player.getInventory().contains(stack -> copyOfTides(stack) && generation(stack) == 1));
            // The id with underscores is not a valid publication id, so nothing is found.
            assertPrintedLine(TellenexFixture.enter("/tellenex publication get " + id.replace('-', '_')), "No publication " + id.replace('-', '_') + ".");
        } finally {
            published.forEach(catalog()::remove);
            // Every copy of Tides is taken from the inventory, wherever it landed.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                if (copyOfTides(player.getInventory().getItem(slot))) {
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                }
            }
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    @Test
    void sanitizingKeepsOnlyTheRawTextOfAnOriginalAndIsIdempotent() {
        // A generation-2 copy with filtered title and page text, not resolved.
        WrittenBookContent copy = new WrittenBookContent(new Filterable<>("Title", Optional.of("T***e")), "Author", 2,
                List.of(new Filterable<>(Component.literal("raw"), Optional.of(Component.literal("r*w")))), false);

        WrittenBookContent sanitized = PublicationBooks.sanitize(copy);
        // Sanitizing keeps the raw title and page, resets generation to 0 and marks it resolved,
        // matching book.
        assertEquals(book("Title", "raw"), sanitized);
        assertEquals(sanitized, PublicationBooks.sanitize(sanitized));
    }

    @Test
    void theCatalogRefusesDuplicatesBeforeItsLimits() {
        PublicationCatalogSavedData catalog = new PublicationCatalogSavedData();
        UUID publisher = UUID.randomUUID();
        for (int index = 0; index < PublicationCatalogSavedData.MAX_PUBLICATIONS_PER_PUBLISHER; index++) {
            // Fills the publisher's allowance with distinct pages.
            assertEquals(AddResult.ADDED, catalog.add(entry(publisher, "page " + index, index)));
        }
        PublicationEntry first = catalog.entries().getFirst();
        // Adding the same entry again is EXISTS.
        assertEquals(AddResult.EXISTS, catalog.add(first));
        assertEquals(AddResult.PUBLISHER_LIMIT, catalog.add(entry(publisher, "page 16", 0)));
        // The same text from another publisher is still accepted.
        assertEquals(AddResult.ADDED, catalog.add(entry(UUID.randomUUID(), "page 0", 0)));

        while (catalog.size() < PublicationCatalogSavedData.MAX_PUBLICATIONS_GLOBAL) {
            catalog.add(entry(UUID.randomUUID(), "filler", 0));
        }
        assertEquals(AddResult.GLOBAL_LIMIT, catalog.add(entry(UUID.randomUUID(), "late", 0)));
        WrittenBookContent copy = PublicationBooks.copyOf(book("Title", "page 3"));
        // The publisher's copy of page 3 is refused as DUPLICATE even though both the publisher
        // and global limits are already reached.
        assertEquals(AddResult.DUPLICATE, catalog.add(new PublicationEntry(UUID.randomUUID(), publisher, "Publisher", copy, 0L)));
    }

    @Test
    void theCatalogListsNewestFirstAndLoadsWithinItsLimits() {
        PublicationCatalogSavedData catalog = new PublicationCatalogSavedData();
        UUID publisher = UUID.randomUUID();
        List<PublicationEntry> saved = new ArrayList<>();
        for (int index = 0; index < 20; index++) {
            // Twenty entries by one publisher, with publish times cycling 0, 1, 2; the first is
            // then repeated at the end.
            saved.add(entry(publisher, "page " + index, index % 3));
        }
        saved.add(saved.getFirst());
        JsonObject json = new JsonObject();
        json.add("publications", PublicationEntry.CODEC.listOf().encodeStart(JsonOps.INSTANCE, saved).getOrThrow());

        PublicationCatalogSavedData loaded = PublicationCatalogSavedData.TYPE.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
        // Loading keeps only the first 16 in saved order, dropping those past the per-publisher
        // limit and the repeat.
        assertEquals(saved.subList(0, 16), loaded.entries());

        saved.subList(0, 3).forEach(catalog::add);
        // Same time as saved.get(2), added last and with the lowest possible UUID.
        PublicationEntry tied = new PublicationEntry(new UUID(Long.MIN_VALUE, 0L), publisher, "Publisher", book("Tied", "x"), 2L);
        catalog.add(tied);
        // Later times come first; at time 2 the tied entry comes ahead of saved.get(2).
        assertEquals(List.of(tied, saved.get(2), saved.get(1), saved.get(0)), catalog.newestFirst());
    }

    private static PublicationEntry entry(UUID publisher, String page, long publishedAt) {
        return new PublicationEntry(UUID.randomUUID(), publisher, "Publisher", book("Title", page), publishedAt);
    }

    private static WrittenBookContent book(String title, String page) {
        return new WrittenBookContent(Filterable.passThrough(title), "Author", 0,
                List.of(Filterable.passThrough(Component.literal(page))), true);
    }

    private static boolean copyOfTides(ItemStack stack) {
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        // Items with no written book content are not copies.
        return book != null && book.title().raw().equals("Tides");
    }

    private static int generation(ItemStack stack) {
        // Only called after copyOfTides has found book content on the stack.
        return stack.get(DataComponents.WRITTEN_BOOK_CONTENT).generation();
    }

    private static PublicationCatalogSavedData catalog() {
        return TellenexFixture.server().getDataStorage().computeIfAbsent(PublicationCatalogSavedData.TYPE);
    }
}
