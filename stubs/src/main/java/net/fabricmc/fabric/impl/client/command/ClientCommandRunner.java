// Stand-in for Fabric API's client command plumbing: builds the client's dispatcher and runs the lines typed in chat that it knows.
package net.fabricmc.fabric.impl.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

/**
 * As in the game, a typed command goes to the client's dispatcher first when its first word names
 * a client command; any other line is the server's.
 */
public final class ClientCommandRunner {
    private static volatile CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandRunner() {
    }

    /** Builds a fresh dispatcher from every registered callback (done when the client joins a world). */
    public static void registerCommands(CommandBuildContext context) {
        CommandDispatcher<FabricClientCommandSource> fresh = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(fresh, context);
        dispatcher = fresh;
    }

    /**
     * Runs a command line (without its leading slash) if the client knows its first word. Gives false
     * when the line is not a client command; errors are reported to the player as in chat.
     */
    public static boolean execute(String command, Minecraft client) {
        CommandDispatcher<FabricClientCommandSource> current = dispatcher;
        if (current == null) {
            return false;
        }
        int space = command.indexOf(' ');
        String root = space < 0 ? command : command.substring(0, space);
        if (current.getRoot().getChild(root) == null) {
            return false;
        }
        FabricClientCommandSource source = new Source(client);
        try {
            current.execute(command, source);
        } catch (CommandSyntaxException exception) {
            source.sendError(Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            source.sendError(Component.literal("An unexpected error occurred trying to execute that command"));
        }
        return true;
    }

    private record Source(Minecraft client) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(Component message) {
            client.gui.getChat().addMessage(message);
        }

        @Override
        public void sendError(Component message) {
            client.gui.getChat().addMessage(message);
        }

        @Override
        public Minecraft getClient() {
            return client;
        }

        @Override
        public LocalPlayer getPlayer() {
            return client.player;
        }
    }
}
