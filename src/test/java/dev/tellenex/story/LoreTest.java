/*
 * Tests the lore feature three ways. Story commands list, place and give lore, and reading it from
 * a lectern or from a book marks it discovered once per player. LoreDocumentDefinition.fromJson is
 * checked for its rules on fields and page counts. A StoryContentRegistry reload is fed a fake
 * resource lister to check the ids it keys definitions by and which files it skips. The first test
 * works on the shared fixture player, so its finally block restores the screen, inventory, held
 * item and block.
 */
package dev.tellenex.story;

import static dev.tellenex.testing.TellenexFixture.assertPrintedLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.tellenex.Tellenex;
import dev.tellenex.testing.TellenexFixture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoreTest {
    /**
     * The smallest valid document, with a single page. The validation test copies it and breaks
     * one field per copy.
     */
    private static final String VALID = """
            {"title": "Intro", "title_key": "lore.test.intro", "author": "Someone", "arc": "cold",
             "pages": ["lore.test.intro.page.1"]}""";

    @Test
    void loreIsListedPlacedGivenAndMarkedReadOnceFromALecternOrABook() {
        ServerPlayer player = TellenexFixture.player();
        // The lectern spot is two blocks along X from the player. The block there and the held
        // item are saved so finally can put them back.
        BlockPos lectern = player.blockPosition().offset(2, 0, 0);
        BlockState before = player.level().getBlockState(lectern);
        ItemStack held = player.getMainHandItem();
        String at = lectern.getX() + " " + lectern.getY() + " " + lectern.getZ();
        try {
            List<String> listed = TellenexFixture.enter("/tellenex story lore list");
            assertPrintedLine(listed, "Lore documents: 2");
            assertPrintedLine(listed, "meteor_notes · meteor · Meteor Notes");
            // Placing lore is refused while the block is not a lectern.
            assertPrintedLine(TellenexFixture.enter("/tellenex story lore place meteor_notes " + at), "That block is not a lectern.");

            TellenexFixture.enter(":setblock " + at + " minecraft:lectern");
            assertPrintedLine(TellenexFixture.enter("/tellenex story lore place meteor_notes " + at),
                    "Placed meteor_notes on the lectern at " + at + ".");
            // A lectern that already holds a book refuses a second document.
            assertPrintedLine(TellenexFixture.enter("/tellenex story lore place cold_journal " + at), "That lectern already holds a book.");
            // Using the lectern discovers the document. A second use prints no discovery.
            assertPrintedLine(TellenexFixture.enter(":useon " + at), "Discovered: Meteor Notes");
            assertFalse(TellenexFixture.enter(":useon " + at).contains("Discovered: Meteor Notes"));

            // A book built from the registry's cold_journal definition is discovered when used
            // from the hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, LoreBooks.create(content().lore("cold_journal").orElseThrow()));
            assertPrintedLine(TellenexFixture.enter(":use"), "Discovered: Cold Journal");
            // A plain written book carries no lore id, so markRead returns false.
            assertFalse(LoreBooks.markRead(player, new ItemStack(Items.WRITTEN_BOOK)));

            assertPrintedLine(TellenexFixture.enter("/tellenex story lore give Player nope"), "No lore document nope.");
            assertPrintedLine(TellenexFixture.enter("/tellenex story lore give Player cold_journal"), "Gave cold_journal to 1 players.");
            List<String> discovered = TellenexFixture.enter("/tellenex story lore discovered Player");
            // Both documents count as found: one from the lectern and one from the book.
            assertPrintedLine(discovered, "Player has found 2 of 2 lore documents.");
            assertPrintedLine(discovered, "cold_journal, meteor_notes");
        } finally {
            // Closes any screen that reading the book may have opened.
            TellenexFixture.host().client().setScreen(null);
            // Every stack that LoreBooks recognises as a lore book is removed, including those
            // handed out by the give command.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                if (LoreBooks.documentId(player.getInventory().getItem(slot)).isPresent()) {
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                }
            }
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            // Flag 3 is the standard block update flags 1 (notify neighbours) and 2 (send to
            // clients).
            player.level().setBlock(lectern, before, 3);
        }
    }

    @Test
    void aLoreDocumentNeedsItsTextFieldsAndOneToThirtyTwoPages() {
        LoreDocumentDefinition document = LoreDocumentDefinition.fromJson("intro", json(VALID));
        // A document without tags gets an empty list.
        assertEquals(List.of(), document.tags());

        JsonObject noPages = json(VALID);
        noPages.remove("pages");
        JsonObject tooManyPages = json(VALID);
        JsonArray pages = new JsonArray();
        // Going up to and including MAX_PAGES makes MAX_PAGES + 1 pages, one past the limit.
        for (int page = 0; page <= LoreDocumentDefinition.MAX_PAGES; page++) {
            pages.add("lore.test.page." + page);
        }
        tooManyPages.add("pages", pages);
        JsonObject longTitle = json(VALID);
        // A 33-character title is too long.
        longTitle.addProperty("title", "x".repeat(33));
        JsonObject blankAuthor = json(VALID);
        blankAuthor.addProperty("author", " ");
        JsonObject emptyPages = json(VALID);
        emptyPages.add("pages", new JsonArray());

        for (JsonObject bad : List.of(noPages, tooManyPages, longTitle, blankAuthor, emptyPages)) {
            // The case's JSON is used as the failure message, so a failure shows which broken copy
            // was wrongly accepted.
            assertThrows(IllegalArgumentException.class, () -> LoreDocumentDefinition.fromJson("intro", bad), bad::toString);
        }
    }

    @Test
    void aReloadKeysDefinitionsByPathAndSkipsInvalidFiles(@TempDir Path folder) throws IOException {
        Map<Identifier, Resource> files = new LinkedHashMap<>();
        // The Resources point at temp files. The path in each Identifier decides where the
        // registry files it, not the file name.
        files.put(Identifier.fromNamespaceAndPath("tellenex", "story/lore/tomb/intro.json"), file(folder, "a.json", VALID));
        files.put(Identifier.fromNamespaceAndPath("other", "story/lore/intro.json"), file(folder, "b.json", VALID));
        // Lacks the required fields, so the reload is expected to skip it rather than fail.
        files.put(Identifier.fromNamespaceAndPath("tellenex", "story/lore/broken.json"), file(folder, "c.json", "{\"title\": \"x\"}"));
        files.put(Identifier.fromNamespaceAndPath("tellenex", "story/cues/bell.json"), file(folder, "d.json",
                "{\"message_key\": \"cue.test\", \"display\": \"chat\", \"sound\": \"bell\", \"particle\": \"soul\"}"));
        StoryContentRegistry registry = new StoryContentRegistry();

        // Stands in for the resource manager's lister. It returns the files whose path is under
        // the requested directory and which pass the registry's filter.
        registry.onResourceManagerReload((directory, filter) -> {
            Map<Identifier, Resource> found = new LinkedHashMap<>();
            files.forEach((id, resource) -> {
                if (id.getPath().startsWith(directory + "/") && filter.test(id)) {
                    found.put(id, resource);
                }
            });
            return found;
        });

        // The tellenex file is keyed by its path under story/lore without ".json". The other
        // namespace's file is prefixed with the namespace. The broken file is absent.
        assertEquals(List.of("other:intro", "tomb/intro"), registry.loreDocuments().stream().map(LoreDocumentDefinition::id).toList());
        // The cue file under story/cues is picked up separately as "bell".
        assertEquals(List.of("bell"), registry.storyCues().stream().map(StoryCueDefinition::id).toList());
    }

    /**
     * Looks up the live registry from the runtime's services, where the loaded lore definitions
     * live.
     */
    static StoryContentRegistry content() {
        return Tellenex.runtime().context().services().require(StoryContentRegistry.class);
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static Resource file(Path folder, String name, String text) throws IOException {
        // Writes the text to a file in the temp folder and wraps the file's URL in a Resource.
        return new Resource(Files.writeString(folder.resolve(name), text).toUri().toURL());
    }

}
