// Stand-in for Minecraft's EntitySelector: a parsed player name or @s/@p/@a/@r, resolved against the server's players.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntitySelector {
    /** A player name, or null for an @ selector. */
    private final String playerName;
    /** The selector letter: s, p, a or r; 0 for a name. */
    private final char kind;

    public EntitySelector(String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    /**
     * There is no check that the source may use @ selectors, while Minecraft refuses selectors to
     * sources without that permission.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        if (playerName != null) {
            ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(playerName);
            return named == null ? List.of() : List.of(named);
        }
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        return switch (kind) {
            case 's' -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case 'p' -> players.stream()
                    .min(Comparator.comparingDouble(player -> player.distanceToSqr(source.getPosition())))
                    .map(List::of).orElse(List.of());
            case 'r' -> players.isEmpty() ? List.of()
                    : List.of(players.get(ThreadLocalRandom.current().nextInt(players.size())));
            default -> players;
        };
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw new CommandSyntaxException(players.isEmpty() ? "No player was found"
                    : "Only one player is allowed, but the provided selector allows more than one");
        }
        return players.getFirst();
    }
}
