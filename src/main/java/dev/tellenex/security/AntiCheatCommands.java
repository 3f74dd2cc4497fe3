/*
 * Registers a moderator-only "tellenex anticheat" command tree on a Brigadier dispatcher and sends
 * each of its three subcommands to a handler backed by the given AntiCheatService. "status" prints
 * service-wide counters, "player" prints one target's snapshot, and "reset" clears one target's
 * anti-cheat state. Each handler returns 1, Brigadier's count of successful executions.
 */
package dev.tellenex.security;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class AntiCheatCommands {
    /**
     * The class only holds static methods, so it is never instantiated.
     */
    private AntiCheatCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, AntiCheatService service) {
        dispatcher.register(Commands.literal("tellenex")
                .then(Commands.literal("anticheat")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                        .then(Commands.literal("status").executes(context -> status(context, service)))
                        .then(Commands.literal("player")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(context -> player(context, service))))
                        .then(Commands.literal("reset")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(context -> reset(context, service))))));
    }

    /**
     * Reads a single service snapshot first, so every number in the message comes from the same
     * read.
     */
    private static int status(CommandContext<CommandSourceStack> context, AntiCheatService service) {
        AntiCheatService.ServiceSnapshot snapshot = service.snapshot();
        context.getSource().sendSuccess(() -> Component.literal(
                "Tellenex AntiCheat: enabled=" + snapshot.enabled()
                        + " anti_xray=" + snapshot.antiXray()
                        + " sessions=" + snapshot.sessions()
                        + " verified=" + snapshot.verifiedSessions()
                        + " violations=" + snapshot.totalViolations()), false);
        return 1;
    }

    private static int player(CommandContext<CommandSourceStack> context, AntiCheatService service)
            throws CommandSyntaxException {
        // Throws CommandSyntaxException if the selector does not resolve to exactly one online
        // player, and Brigadier shows that error to the sender.
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        AntiCheatService.PlayerSnapshot snapshot = service.snapshot(target.getUUID());
        context.getSource().sendSuccess(() -> Component.literal(
                target.getPlainTextName()
                        + ": verified=" + snapshot.integrityVerified()
                        + " version=" + snapshot.clientVersion()
                        + " score=" + String.format(Locale.ROOT, "%.2f", snapshot.score())
                        + " xray=" + String.format(Locale.ROOT, "%.2f", snapshot.xraySuspicion())
                        + " violations=" + snapshot.violations()), false);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> context, AntiCheatService service)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        service.reset(target.getUUID());
        // Passing true also reports the reset to other operators because it changes state, while
        // the read-only status and player replies pass false.
        context.getSource().sendSuccess(() -> Component.literal("Anti-cheat score reset for " + target.getPlainTextName()), true);
        return 1;
    }
}
