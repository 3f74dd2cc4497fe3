// Stand-in for Minecraft's PlayerList: the players on the server; joins, leaves, respawns and broadcasts.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelData;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final int maxPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }

    public int getPlayerCount() { return players.size(); }

    public int getMaxPlayers() { return maxPlayers; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Adds a joining player to the list and to its level, then announces the join. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
    }

    /** Announces the leave, then takes the player out of its level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        ServerPlayerEvents.LEAVE.invoker().onLeave(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.level().removeEntity(player);
        players.remove(player);
    }

    /**
     * Replaces the player with a new entity at the world spawn (after death, {@code alive} false) and
     * moves the connection to it; copy callbacks see the old and the new player.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean alive) {
        LevelData.RespawnData spawn = server.getRespawnData();
        ServerLevel level = server.getLevel(spawn.dimension());
        if (level == null) {
            level = server.overworld();
        }
        ServerPlayer respawned = new ServerPlayer(server, level, player.getGameProfile());
        respawned.setUUID(player.getUUID());
        respawned.setPermissions(player.permissions());
        respawned.setGameMode(player.gameMode());
        BlockPos position = spawn.pos();
        respawned.snapTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, spawn.yaw(), spawn.pitch());
        if (player.connection != null) {
            player.connection.player = respawned;
            respawned.connection = player.connection;
        }
        player.remove(Entity.RemovalReason.DISCARDED);
        player.level().removeEntity(player);
        int index = players.indexOf(player);
        if (index >= 0) {
            players.set(index, respawned);
        } else {
            players.add(respawned);
        }
        level.addFreshEntity(respawned);
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(player, respawned, alive);
        return respawned;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            if (player.connection != null) {
                player.connection.send(packet);
            }
        }
    }
}
