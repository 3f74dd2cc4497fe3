// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: which player-list entries to update, with the players.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public final class ClientboundPlayerInfoUpdatePacket implements Packet<Object> {
    private final EnumSet<Action> actions;
    private final List<ServerPlayer> entries;
    private final List<Component> displayNames = new ArrayList<>();

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = EnumSet.copyOf(actions);
        this.entries = List.copyOf(players);
        for (ServerPlayer player : entries) {
            displayNames.add(player.getTabListDisplayName());
        }
    }

    public EnumSet<Action> actions() {
        return EnumSet.copyOf(actions);
    }

    public List<ServerPlayer> entries() {
        return entries;
    }

    /** Each entry's tab-list name, in entry order; null where the profile name is shown. */
    public List<Component> displayNames() {
        return Collections.unmodifiableList(displayNames);
    }

    public enum Action {
        UPDATE_DISPLAY_NAME
    }
}
