// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permissions, and where feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /** The running player, or null for the console and non-player entities. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }

    /**
     * Sends the message to this source. With allowLogging, other players with moderator
     * permission see it too, in brackets with this source's name.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // The message always reaches the source here, since there is no silent flag and the source
        // is not asked whether it accepts feedback. The relay below also skips Minecraft's
        // feedback game rule and its copy to the server console.
        Component text = message.get();
        source.sendSystemMessage(text);
        if (allowLogging && server != null) {
            Component relayed = Component.literal("[" + textName + ": ").append(text).append("]")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player != entity && player.permissions().hasPermission(Permissions.COMMANDS_MODERATOR)) {
                    player.sendSystemMessage(relayed);
                }
            }
        }
    }

    public void sendFailure(Component message) {
        // Failures are always delivered here, while Minecraft drops them for silent sources or for
        // sources that do not accept them.
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
