/*
 * Reads, changes and broadcasts the mod's five boolean game rules. applySeason and applyVanilla
 * write a RulesPreset into the server's game rules, and the change callbacks registered in
 * registerCallbacks resend the state to every player. Players also receive the state when they
 * join. The packet carries only coordinates, name tags and item frames, plus whether the receiving
 * player is a moderator. snapshot exposes all five values for the status command.
 */
package dev.tellenex.rules;

import dev.tellenex.network.RulesStatePayload;

import net.fabricmc.fabric.api.gamerule.v1.GameRuleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

public final class RulesService {
    /**
     * Every call registers a new join listener and new change listeners, and the module calls it
     * once.
     */
    public void registerCallbacks() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> send(handler.player));
        registerSync(TellenexGameRules.SHOW_COORDINATES);
        registerSync(TellenexGameRules.SHOW_NAME_TAGS);
        registerSync(TellenexGameRules.SHOW_DEATH_MESSAGES);
        registerSync(TellenexGameRules.ANNOUNCE_ADVANCEMENTS);
        registerSync(TellenexGameRules.INVISIBLE_ITEM_FRAMES);
    }

    public void applySeason(MinecraftServer server) {
        apply(server, RulesPreset.SEASON);
    }

    public void applyVanilla(MinecraftServer server) {
        apply(server, RulesPreset.VANILLA);
    }

    /**
     * Writes the five rules one at a time, so each write may trigger its own full resync through
     * the change callbacks.
     */
    private static void apply(MinecraftServer server, RulesPreset preset) {
        set(server, TellenexGameRules.SHOW_COORDINATES, preset.showCoordinates());
        set(server, TellenexGameRules.SHOW_NAME_TAGS, preset.showNameTags());
        set(server, TellenexGameRules.SHOW_DEATH_MESSAGES, preset.showDeathMessages());
        set(server, TellenexGameRules.ANNOUNCE_ADVANCEMENTS, preset.announceAdvancements());
        set(server, TellenexGameRules.INVISIBLE_ITEM_FRAMES, preset.invisibleItemFrames());
    }

    public RulesSnapshot snapshot(MinecraftServer server) {
        GameRules rules = server.getGameRules();
        return new RulesSnapshot(
                rules.get(TellenexGameRules.SHOW_COORDINATES),
                rules.get(TellenexGameRules.SHOW_NAME_TAGS),
                rules.get(TellenexGameRules.SHOW_DEATH_MESSAGES),
                rules.get(TellenexGameRules.ANNOUNCE_ADVANCEMENTS),
                rules.get(TellenexGameRules.INVISIBLE_ITEM_FRAMES));
    }

    /**
     * Sends the current state to each connected player, and send skips players that lack the
     * payload channel.
     */
    public void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player);
        }
    }

    /**
     * Any change to the rule, whether from a command or from a preset method, resends the state to
     * all players. The new value passed to the callback is ignored because send rereads every
     * rule.
     */
    private <T> void registerSync(GameRule<T> rule) {
        GameRuleEvents.changeCallback(rule).register((value, server) -> this.syncAll(server));
    }

    private static void set(MinecraftServer server, GameRule<Boolean> rule, boolean value) {
        server.getGameRules().set(rule, value, server);
    }

    /**
     * Clients that cannot receive RulesStatePayload get nothing. Rules are read from the player's
     * own level, and the moderator flag is evaluated per player, so each player gets a packet
     * built for them.
     */
    private static void send(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, RulesStatePayload.TYPE)) {
            return;
        }

        GameRules rules = player.level().getGameRules();
        ServerPlayNetworking.send(player, new RulesStatePayload(
                RulesStatePayload.CURRENT_PROTOCOL_VERSION,
                rules.get(TellenexGameRules.SHOW_COORDINATES),
                rules.get(TellenexGameRules.SHOW_NAME_TAGS),
                rules.get(TellenexGameRules.INVISIBLE_ITEM_FRAMES),
                player.permissions().hasPermission(Permissions.COMMANDS_MODERATOR)));
    }

    /**
     * Holds all five rule values as read at a single moment, for the status command.
     */
    public record RulesSnapshot(
            boolean showCoordinates,
            boolean showNameTags,
            boolean showDeathMessages,
            boolean announceAdvancements,
            boolean invisibleItemFrames) {
    }
}
