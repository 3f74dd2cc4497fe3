/*
 * Builds the /tellenex auth command tree and forwards each subcommand to AuthService, reporting
 * outcomes as translatable chat messages. The moderator permission check sits on the auth literal,
 * so it guards every subcommand. Handlers return 0 after a failure message, and otherwise return 1
 * or a count.
 */
package dev.tellenex.auth;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

final class AuthCommands {
    private AuthCommands() {
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, AuthService service) {
        // "status" alone reports the caller, and with an account word it reports that account.
        // Arguments use word(), so an account or hash containing spaces cannot be entered.
        dispatcher.register(Commands.literal("tellenex")
                .then(Commands.literal("auth").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                        .then(Commands.literal("status").executes(context -> ownStatus(context.getSource(), service))
                                .then(Commands.argument("account", StringArgumentType.word()).executes(context -> accountStatus(context.getSource(), service, StringArgumentType.getString(context, "account")))))
                        .then(Commands.literal("bindcode").then(Commands.argument("account", StringArgumentType.word()).executes(context -> bindCode(context.getSource(), service, StringArgumentType.getString(context, "account")))))
                        .then(Commands.literal("devices").then(Commands.argument("account", StringArgumentType.word()).executes(context -> devices(context.getSource(), service, StringArgumentType.getString(context, "account")))))
                        .then(Commands.literal("revoke").then(Commands.argument("account", StringArgumentType.word()).then(Commands.argument("device_hash", StringArgumentType.word()).executes(context -> revoke(context.getSource(), service, StringArgumentType.getString(context, "account"), StringArgumentType.getString(context, "device_hash"))))))
                        .then(Commands.literal("revokeall").then(Commands.argument("account", StringArgumentType.word()).executes(context -> revokeAll(context.getSource(), service, StringArgumentType.getString(context, "account")))))
                        .then(Commands.literal("resetpassword").then(Commands.argument("account", StringArgumentType.word()).executes(context -> resetPassword(context.getSource(), service, StringArgumentType.getString(context, "account")))))));
    }

    private static int ownStatus(CommandSourceStack source, AuthService service) {
        // Sources without a player, such as the server console, get NOT_STARTED instead of a
        // lookup.
        AuthState state = source.getPlayer() == null ? AuthState.NOT_STARTED : service.state(source.getPlayer().getUUID());
        source.sendSuccess(() -> Component.translatable("command.tellenex.auth.status", state.name()), false);
        return 1;
    }

    private static int accountStatus(CommandSourceStack source, AuthService service, String account) {
        AuthAccountEntry entry = service.account(account).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable("command.tellenex.auth.account_missing", account));
            return 0;
        }
        // Trusted counts only unrevoked devices and is shown next to the total, so an account with
        // 2 of 3 devices revoked shows 1 of 3.
        long trusted = entry.devices().stream().filter(device -> !device.revoked()).count();
        source.sendSuccess(() -> Component.translatable("command.tellenex.auth.account_status", entry.identity(), trusted, entry.devices().size()), false);
        return 1;
    }

    private static int bindCode(CommandSourceStack source, AuthService service, String account) {
        // The account name is passed as typed; no account lookup happens here.
        String code = service.createBindingCode(source.getServer(), account);
        source.sendSuccess(() -> Component.translatable("command.tellenex.auth.bindcode", account, code), false);
        return 1;
    }

    private static int devices(CommandSourceStack source, AuthService service, String account) {
        AuthAccountEntry entry = service.account(account).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable("command.tellenex.auth.account_missing", account));
            return 0;
        }
        for (TrustedDeviceEntry device : entry.devices()) {
            // Sends one message per device, revoked ones included, showing the hash, the revoked
            // flag and the last-seen value.
            source.sendSuccess(() -> Component.translatable("command.tellenex.auth.device", device.deviceHash(), device.revoked(), device.lastSeen()), false);
        }
        // The result is the device count, so an existing account with no devices returns 0 without
        // a failure message.
        return entry.devices().size();
    }

    private static int revoke(CommandSourceStack source, AuthService service, String account, String hash) {
        // The hash must be exactly 64 hex digits before the service is asked. A malformed hash
        // short-circuits and gets the same device-missing message as an unknown one.
        boolean changed = hash.matches("[0-9a-fA-F]{64}") && service.revoke(account, hash);
        if (!changed) {
            source.sendFailure(Component.translatable("command.tellenex.auth.device_missing"));
            return 0;
        }
        // The true flag also broadcasts the revocation to other operators.
        source.sendSuccess(() -> Component.translatable("command.tellenex.auth.revoked", hash), true);
        return 1;
    }

    private static int revokeAll(CommandSourceStack source, AuthService service, String account) {
        // An unknown account still reports success with a count of 0, and the command's result is
        // then 0 as well.
        int count = service.revokeAll(account);
        source.sendSuccess(() -> Component.translatable("command.tellenex.auth.revoked_all", account, count), true);
        return count;
    }

    private static int resetPassword(CommandSourceStack source, AuthService service, String account) {
        if (!service.clearPassword(account)) {
            source.sendFailure(Component.translatable("command.tellenex.auth.password_missing", account));
            return 0;
        }
        // Devices are revoked only after a credential was actually cleared, so an account without
        // a password keeps its devices.
        int revoked = service.revokeAll(account);
        source.sendSuccess(() -> Component.translatable("command.tellenex.auth.password_reset", account, revoked), true);
        return 1;
    }
}
