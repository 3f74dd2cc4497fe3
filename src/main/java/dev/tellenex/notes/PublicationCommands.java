/*
 * Registers the publication subcommands under /tellenex and serves each one from the server's
 * publication catalog saved data, which catalog fetches or creates on every call. Publishing reads
 * the written-book component from the player's main hand and leaves to the catalog whether it is
 * accepted. Getting parses the id as a UUID, looks it up and hands the player a generation-one
 * copy. Each executor returns its Brigadier result: 0 on failure or an empty catalog, otherwise 1
 * or the number of entries listed.
 */
package dev.tellenex.notes;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.tellenex.notes.persistence.PublicationCatalogSavedData;
import dev.tellenex.notes.persistence.PublicationEntry;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Brigadier tree for /tellenex publication: publish the written book in the main hand, list the
 * catalog newest first, and get a copy of a publication by id.
 */
public final class PublicationCommands {
    private PublicationCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tellenex")
                .then(Commands.literal("publication")
                        .then(Commands.literal("publish")
                                .executes(context -> publish(context.getSource())))
                        .then(Commands.literal("list")
                                .executes(context -> list(context.getSource())))
                        .then(Commands.literal("get")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> get(context.getSource(),
                                                StringArgumentType.getString(context, "id")))))));
    }

    /** Each AddResult has its own reply, e.g. "command.tellenex.publication.duplicate". */
    private static int publish(CommandSourceStack source) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException for a non-player source such as the
        // console, so publish and get only act for players.
        ServerPlayer player = source.getPlayerOrException();
        // Only an item carrying written-book content passes; an empty hand or an unsigned writable
        // book yields null and the no_book failure.
        WrittenBookContent book = player.getMainHandItem().get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book == null) {
            source.sendFailure(Component.translatable("command.tellenex.publication.no_book"));
            return 0;
        }
        // Every attempt gets a fresh random id, so spotting a repeat of the same book is left to
        // the catalog's add result.
        PublicationEntry entry = new PublicationEntry(UUID.randomUUID(), player.getUUID(), player.getPlainTextName(),
                book, System.currentTimeMillis());
        PublicationCatalogSavedData.AddResult result = catalog(source).add(entry);
        // The reply key comes from the enum constant's name, so ADDED maps to
        // command.tellenex.publication.added, and each new constant needs a matching translation.
        String key = "command.tellenex.publication." + result.name().toLowerCase(Locale.ROOT);
        if (result != PublicationCatalogSavedData.AddResult.ADDED) {
            source.sendFailure(Component.translatable(key));
            return 0;
        }
        // The success message takes the title and the id as arguments, and players can pass that
        // id to get.
        source.sendSuccess(() -> Component.translatable(key, entry.title(), entry.id().toString()), false);
        return 1;
    }

    private static int list(CommandSourceStack source) {
        List<PublicationEntry> entries = catalog(source).newestFirst();
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.tellenex.publication.empty"), false);
            return 0;
        }
        for (PublicationEntry entry : entries) {
            source.sendSuccess(() -> Component.translatable("command.tellenex.publication.entry",
                    entry.id().toString(), entry.title(), entry.author(), entry.publisherName()), false);
        }
        // The number of entries is the command result, e.g. three publications return 3.
        return entries.size();
    }

    private static int get(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Malformed text and an unknown UUID both end in the same not_found reply, which echoes
        // the raw text that was typed.
        Optional<PublicationEntry> entry = parse(id).flatMap(catalog(source)::find);
        if (entry.isEmpty()) {
            source.sendFailure(Component.translatable("command.tellenex.publication.not_found", id));
            return 0;
        }
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        // The player receives generation 1, one below the stored original.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, PublicationBooks.copyOf(entry.get().book()));
        // A full inventory drops the copy at the player's feet.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        source.sendSuccess(() -> Component.translatable("command.tellenex.publication.copied", entry.get().title()), false);
        return 1;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, and this maps it to empty
     * so get treats it like a missing entry.
     */
    private static Optional<UUID> parse(String id) {
        try {
            return Optional.of(UUID.fromString(id));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * computeIfAbsent creates an empty catalog the first time it is asked for, so list and get
     * also work in a world with no publications yet.
     */
    private static PublicationCatalogSavedData catalog(CommandSourceStack source) {
        return source.getServer().getDataStorage().computeIfAbsent(PublicationCatalogSavedData.TYPE);
    }
}
