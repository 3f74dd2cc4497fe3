/*
 * Sends chat announcements to moderators of one attached server, and drops them while no server is
 * attached. attach, detach and announce share the single server field under this object's lock, so
 * an announcement never sees a half-changed attachment.
 */
package dev.tellenex.events;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;

/**
 * Delivers announcements to connected moderators when a server is attached.
 */
public final class ServerEventAnnouncementService implements EventAnnouncementService {
    private MinecraftServer server;

    /**
     * A second attach fails even when it passes the same server, so detach must come first.
     */
    public synchronized void attach(MinecraftServer server) {
        if (this.server != null) {
            throw new IllegalStateException("Event announcements are already attached to a server");
        }
        this.server = server;
    }

    public synchronized void detach(MinecraftServer server) {
        // Compares by identity, so a detach call for a different server leaves the current
        // attachment in place.
        if (this.server == server) {
            this.server = null;
        }
    }

    @Override
    public synchronized void announce(String message) {
        var currentServer = server;
        if (currentServer == null) {
            return;
        }

        // The result is a blue "[Tellenex] " prefix followed by the message in aqua, built once
        // and shared by all recipients.
        var component = Component.literal("[Tellenex] ")
                .withStyle(ChatFormatting.BLUE)
                .append(Component.literal(message).withStyle(ChatFormatting.AQUA));
        // Only online players holding the moderator command permission receive it; everyone else
        // sees nothing.
        currentServer.getPlayerList().getPlayers().stream()
                .filter(player -> player.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                .forEach(player -> player.sendSystemMessage(component));
    }
}
