/*
 * Registers moderator-only commands under /tellenex rules that either apply a rules preset or
 * report the current rule values. Every subcommand delegates to the one RulesService passed in at
 * registration. The season and vanilla commands call its preset methods and broadcast a
 * confirmation to other operators, while status reads a snapshot and replies only to the caller.
 */
package dev.tellenex.rules;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

/**
 * Brigadier tree for /tellenex rules with status, season and vanilla subcommands.
 */
final class RulesCommands {
    private RulesCommands() {
    }

    /**
     * The permission requirement sits on the rules literal, so it covers all three subcommands.
     * Sources below moderator level can neither see nor run them.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher, RulesService rules) {
        dispatcher.register(Commands.literal("tellenex")
                .then(Commands.literal("rules")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                        .then(Commands.literal("status")
                                .executes(context -> status(context.getSource(), rules)))
                        .then(Commands.literal("season")
                                .executes(context -> preset(context.getSource(), rules, true)))
                        .then(Commands.literal("vanilla")
                                .executes(context -> preset(context.getSource(), rules, false)))));
    }

    /**
     * The boolean chooses both the preset and the matching translation key. Passing true to
     * sendSuccess also informs other operators, and returning 1 reports the command as successful.
     */
    private static int preset(CommandSourceStack source, RulesService rules, boolean season) {
        if (season) {
            rules.applySeason(source.getServer());
        } else {
            rules.applyVanilla(source.getServer());
        }
        source.sendSuccess(() -> Component.translatable(
                season ? "command.tellenex.rules.season" : "command.tellenex.rules.vanilla"), true);
        return 1;
    }

    /**
     * The translation receives the values as arguments in this order: coordinates, name tags,
     * death messages, advancements, item frames. Passing false keeps the reply to the caller only.
     */
    private static int status(CommandSourceStack source, RulesService rules) {
        RulesService.RulesSnapshot state = rules.snapshot(source.getServer());
        source.sendSuccess(() -> Component.translatable("command.tellenex.rules.status",
                state.showCoordinates(),
                state.showNameTags(),
                state.showDeathMessages(),
                state.announceAdvancements(),
                state.invisibleItemFrames()), false);
        return 1;
    }
}
