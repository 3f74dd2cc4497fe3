/*
 * Registers the Brigadier command tree under "tellenex story" with three branches: lore documents,
 * story cues and the observer. Each handler reads its arguments, looks up content in
 * StoryContentRegistry or delegates to StoryCueService and ObserverService, and reports feedback
 * to the command source. State-changing handlers also write an audit line to the mod logger.
 * Unknown ids and invalid targets produce a failure message and a result of 0, while successful
 * commands return the number of players or entries they affected.
 */
package dev.tellenex.story;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.tellenex.Tellenex;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** In-game authoring commands for story content. */
public final class StoryCommands {
    private StoryCommands() {
    }

    public static void register(
            final CommandDispatcher<CommandSourceStack> dispatcher,
            final StoryContentRegistry content,
            final StoryCueService cues,
            final ObserverService observer) {
        // The permission check sits on the "story" node, so every subcommand below it needs
        // moderator-level permission.
        dispatcher.register(Commands.literal("tellenex").then(Commands.literal("story")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                .then(loreNode(content))
                .then(cueNode(content, cues))
                .then(observerNode(observer))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> loreNode(final StoryContentRegistry content) {
        // The lore branch holds list, give, place and discovered; give and place take a document
        // id and a target or position.
        return Commands.literal("lore")
                .then(Commands.literal("list").executes(context -> listLore(context, content)))
                .then(Commands.literal("give")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("document", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                content.loreDocuments().stream().map(LoreDocumentDefinition::id), builder))
                                        .executes(context -> giveLore(context, content)))))
                .then(Commands.literal("place")
                        .then(Commands.argument("document", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        content.loreDocuments().stream().map(LoreDocumentDefinition::id), builder))
                                .then(Commands.argument("position", BlockPosArgument.blockPos())
                                        .executes(context -> placeLore(context, content)))))
                .then(Commands.literal("discovered")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> showDiscoveries(context, content))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> cueNode(
            final StoryContentRegistry content,
            final StoryCueService cues) {
        return Commands.literal("cue")
                .then(Commands.literal("list").executes(context -> listCues(context, content)))
                .then(Commands.literal("play").then(cueArguments(content, cues, false)))
                .then(Commands.literal("force").then(cueArguments(content, cues, true)));
    }

    /**
     * Shared by play and force, which differ only in the force flag passed to
     * StoryCueService.play.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, EntitySelector> cueArguments(
            final StoryContentRegistry content,
            final StoryCueService cues,
            final boolean force) {
        return Commands.argument("targets", EntityArgument.players())
                .then(Commands.argument("cue", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                content.storyCues().stream().map(StoryCueDefinition::id), builder))
                        .executes(context -> playCue(context, content, cues, force)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> observerNode(final ObserverService observer) {
        // The observer branch spawns near the targets or at a given position, dismisses them, and
        // reports how many are active.
        return Commands.literal("observer")
                .then(Commands.literal("spawn")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(context -> spawnObserver(context, observer))
                                .then(Commands.argument("position", BlockPosArgument.blockPos())
                                        .executes(context -> spawnObserverAt(context, observer)))))
                .then(Commands.literal("dismiss")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(context -> dismissObserver(context, observer))))
                .then(Commands.literal("status")
                        .executes(context -> {
                            // The count is read once for the message and again for the return
                            // value, so the two can differ if it changes between calls.
                            context.getSource().sendSuccess(() -> Component.translatable(
                                    "message.tellenex.story.observer.status", observer.activeCount()), false);
                            return observer.activeCount();
                        }));
    }

    private static int listLore(final CommandContext<CommandSourceStack> context, final StoryContentRegistry content) {
        // The header shows the count, then one line per document as id, arc and title; the return
        // value is that count.
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.tellenex.story.lore.list", content.loreDocuments().size()), false);
        content.loreDocuments().forEach(document -> context.getSource().sendSuccess(() ->
                Component.literal(document.id() + " · " + document.arc() + " · " + document.title()), false));
        return content.loreDocuments().size();
    }

    private static int giveLore(final CommandContext<CommandSourceStack> context, final StoryContentRegistry content)
            throws CommandSyntaxException {
        final String id = StringArgumentType.getString(context, "document");
        final LoreDocumentDefinition document = content.lore(id).orElse(null);
        if (document == null) {
            return unknown(context, "message.tellenex.story.lore.unknown", id);
        }

        final Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        // Built per command from the server; discoveries are recorded through it for each target.
        final LoreDiscoveryService discoveries = new LoreDiscoveryService(context.getSource().getServer());
        for (final ServerPlayer target : targets) {
            // A new book is made for each target, so dropping one player's copy never affects
            // another's.
            final ItemStack book = LoreBooks.create(document);
            // When addItem cannot take the whole stack, the leftover stack is dropped at the
            // player instead of being lost.
            if (!target.addItem(book) && !book.isEmpty()) {
                target.drop(book, false);
            }
            // The discovery is recorded whether the book landed in the inventory or on the ground.
            discoveries.discover(target.getUUID(), id);
        }
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.tellenex.story.lore.given", id, targets.size()), false);
        // Target names are sorted, so the audit line does not depend on selector order.
        audit(context, "lore_give", id + " targets=" + targetNames(targets));
        return targets.size();
    }

    private static int placeLore(final CommandContext<CommandSourceStack> context, final StoryContentRegistry content)
            throws CommandSyntaxException {
        final String id = StringArgumentType.getString(context, "document");
        final LoreDocumentDefinition document = content.lore(id).orElse(null);
        if (document == null) {
            return unknown(context, "message.tellenex.story.lore.unknown", id);
        }

        // The loaded variant fails the command when the position is unloaded or outside the world,
        // before any block is read.
        final BlockPos position = BlockPosArgument.getLoadedBlockPos(context, "position");
        final BlockState state = context.getSource().getLevel().getBlockState(position);
        // Both the block state and the block entity must be a lectern, because the book is stored
        // on the entity while the state carries the HAS_BOOK flag.
        if (!state.is(Blocks.LECTERN) || !(context.getSource().getLevel().getBlockEntity(position)
                instanceof LecternBlockEntity lectern)) {
            context.getSource().sendFailure(Component.translatable("message.tellenex.story.lore.need_lectern"));
            return 0;
        }
        // An existing book is never replaced; the command fails instead.
        if (lectern.hasBook()) {
            context.getSource().sendFailure(Component.translatable("message.tellenex.story.lore.lectern_occupied"));
            return 0;
        }

        lectern.setBook(LoreBooks.create(document));
        // Flag 3 both notifies neighbours and sends the change to clients, so the lectern shows
        // the book at once; unlike give, no discovery is recorded.
        context.getSource().getLevel().setBlock(position, state.setValue(LecternBlock.HAS_BOOK, true), 3);
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.tellenex.story.lore.placed", id, position.getX(), position.getY(), position.getZ()), false);
        audit(context, "lore_place", id + " pos=" + position.toShortString());
        return 1;
    }

    private static int showDiscoveries(final CommandContext<CommandSourceStack> context, final StoryContentRegistry content)
            throws CommandSyntaxException {
        final ServerPlayer player = EntityArgument.getPlayer(context, "player");
        final Set<String> found = new LoreDiscoveryService(context.getSource().getServer())
                .discoveredBy(player.getUUID());
        // Reports how many documents the player has found against the total number in the
        // registry.
        context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.story.lore.discovered",
                player.getPlainTextName(), found.size(), content.loreDocuments().size()), false);
        // The sorted id list is sent only when there is at least one discovery.
        if (!found.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal(found.stream()
                    .sorted().collect(Collectors.joining(", "))), false);
        }
        return found.size();
    }

    private static int listCues(final CommandContext<CommandSourceStack> context, final StoryContentRegistry content) {
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.tellenex.story.cue.list", content.storyCues().size()), false);
        content.storyCues().forEach(cue -> context.getSource().sendSuccess(() ->
                Component.literal(cue.id() + " · " + cue.display().name().toLowerCase(Locale.ROOT)), false));
        return content.storyCues().size();
    }

    private static int playCue(
            final CommandContext<CommandSourceStack> context,
            final StoryContentRegistry content,
            final StoryCueService service,
            final boolean force) throws CommandSyntaxException {
        final String id = StringArgumentType.getString(context, "cue");
        final StoryCueDefinition cue = content.cue(id).orElse(null);
        if (cue == null) {
            return unknown(context, "message.tellenex.story.cue.unknown", id);
        }

        final Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        int played = 0;
        for (final ServerPlayer target : targets) {
            // Only PLAYED counts; any other PlayResult counts toward the "not played" figure in
            // the feedback.
            if (service.play(cue, target, force) == StoryCueService.PlayResult.PLAYED) {
                played++;
            }
        }
        // A copy is needed because the feedback lambda can only capture an effectively final
        // variable; with 3 targets and 2 played, the message shows 2 and 1 and the command returns
        // 2.
        final int finalPlayed = played;
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.tellenex.story.cue.played", id, finalPlayed, targets.size() - finalPlayed), false);
        // The audit action records whether the cue was forced.
        audit(context, force ? "cue_force" : "cue_play", id + " targets=" + targetNames(targets));
        return played;
    }

    private static int spawnObserver(final CommandContext<CommandSourceStack> context, final ObserverService observer)
            throws CommandSyntaxException {
        final Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        int spawned = 0;
        for (final ServerPlayer target : targets) {
            if (observer.spawnFor(target)) {
                spawned++;
            }
        }
        return observerResult(context, spawned, targets, "observer_spawn");
    }

    private static int spawnObserverAt(final CommandContext<CommandSourceStack> context, final ObserverService observer)
            throws CommandSyntaxException {
        final Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        // Unlike placeLore, this does not require the position to be loaded;
        // ObserverService.spawnAt handles the location.
        final BlockPos position = BlockPosArgument.getBlockPos(context, "position");
        int spawned = 0;
        for (final ServerPlayer target : targets) {
            if (observer.spawnAt(target, position)) {
                spawned++;
            }
        }
        // The position goes into the audit action, so spawns at a fixed spot can be told apart
        // from spawns near players.
        return observerResult(context, spawned, targets, "observer_spawn_at " + position.toShortString());
    }

    private static int dismissObserver(
            final CommandContext<CommandSourceStack> context,
            final ObserverService observer) throws CommandSyntaxException {
        final Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        int removed = 0;
        for (final ServerPlayer target : targets) {
            if (observer.dismiss(target)) {
                removed++;
            }
        }
        final int finalRemoved = removed;
        // Only the removed count is reported, not the targets that had no observer to remove.
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.tellenex.story.observer.dismissed", finalRemoved), false);
        audit(context, "observer_dismiss", "targets=" + targetNames(targets));
        return removed;
    }

    /**
     * Shared by both spawn forms: it reports spawned and not-spawned counts, writes the audit line
     * and returns the spawned count.
     */
    private static int observerResult(
            final CommandContext<CommandSourceStack> context,
            final int spawned,
            final Collection<ServerPlayer> targets,
            final String action) {
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.tellenex.story.observer.spawned", spawned, targets.size() - spawned), false);
        audit(context, action, "targets=" + targetNames(targets));
        return spawned;
    }

    /**
     * Returns 0 so the command reports no affected entries after the failure message.
     */
    private static int unknown(
            final CommandContext<CommandSourceStack> context,
            final String key,
            final String id) {
        context.getSource().sendFailure(Component.translatable(key, id));
        return 0;
    }

    private static void audit(
            final CommandContext<CommandSourceStack> context,
            final String action,
            final String details) {
        // The operator is the source's text name, so console and command-block runs are logged as
        // well as player runs.
        Tellenex.LOGGER.info("Story action={} operator={} {}", action,
                context.getSource().getTextName(), details);
    }

    private static String targetNames(final Collection<ServerPlayer> targets) {
        // Plain names, sorted and comma-joined; for example, targets Zed and Amy give "Amy,Zed".
        return targets.stream().map(Player::getPlainTextName).sorted().collect(Collectors.joining(","));
    }
}
