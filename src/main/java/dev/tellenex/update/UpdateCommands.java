/*
 * Registers the tellenex update command tree and routes each subcommand to the shared
 * UpdateService. check and download only start asynchronous work and reply at once, so their
 * messages say the work began, not how it ended; status reports fields read from one snapshot of
 * the service.
 */
package dev.tellenex.update;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

final class UpdateCommands {
	private UpdateCommands() {
	}

	static void register(CommandDispatcher<CommandSourceStack> dispatcher, UpdateService service) {
		// The permission check sits on the update node, so all four subcommands need
		// moderator-level permission.
		dispatcher.register(Commands.literal("tellenex")
			.then(Commands.literal("update")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
				.then(Commands.literal("status").executes(context -> status(context.getSource(), service)))
				.then(Commands.literal("check").executes(context -> check(context.getSource(), service)))
				.then(Commands.literal("download").executes(context -> download(context.getSource(), service)))
				.then(Commands.literal("clear-pending").executes(context -> clear(context.getSource(), service)))));
	}

	private static int status(CommandSourceStack source, UpdateService service) {
		var state = service.snapshot();
		source.sendSuccess(() -> Component.translatable("command.tellenex.update.status", state.state(), state.currentVersion(), state.availableVersion(), state.detail()), false);
		return 1;
	}

	private static int check(CommandSourceStack source, UpdateService service) {
		// The false flag is passed straight to checkAsync; its meaning is defined in
		// UpdateService.
		service.checkAsync(false);
		source.sendSuccess(() -> Component.translatable("message.tellenex.update.checking"), false);
		return 1;
	}

	private static int download(CommandSourceStack source, UpdateService service) {
		service.downloadAvailableAsync();
		source.sendSuccess(() -> Component.translatable("message.tellenex.update.downloading"), false);
		return 1;
	}

	private static int clear(CommandSourceStack source, UpdateService service) {
		service.clearPending();
		// Only clearing is also broadcast to other operators (the true flag); the other replies go
		// to the sender alone.
		source.sendSuccess(() -> Component.translatable("command.tellenex.update.cleared"), true);
		return 1;
	}
}
