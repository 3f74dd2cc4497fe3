// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: which player-list entries to update, with the players.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public final class ClientboundPlayerInfoUpdatePacket implements Packet<Object> {
    private final EnumSet<Action> actions;
    private final List<ServerPlayer> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = EnumSet.copyOf(actions);
        this.entries = List.copyOf(players);
    }

    public EnumSet<Action> actions() {
        return EnumSet.copyOf(actions);
    }

    public List<ServerPlayer> entries() {
        return entries;
    }

    public enum Action {
        UPDATE_DISPLAY_NAME
    }
}
