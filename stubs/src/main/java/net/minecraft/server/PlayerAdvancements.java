// Stand-in for Minecraft's PlayerAdvancements: the advancements one player has made; a new one is announced to every player.
package net.minecraft.server;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRules;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Set<Identifier> done = new HashSet<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Marks the advancement done; the first time, it is announced when the advancement message rule is on. */
    public boolean award(AdvancementHolder advancement) {
        if (!done.add(advancement.id())) {
            return false;
        }
        if (player.level().getGameRules().get(GameRules.SHOW_ADVANCEMENT_MESSAGES)) {
            player.getServer().getPlayerList().broadcastAll(new ClientboundSystemChatPacket(
                    Component.translatable("chat.type.advancement.task", player.getDisplayName(), advancement.title()), false));
        }
        return true;
    }
}
