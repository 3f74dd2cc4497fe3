/*
 * Refreshes the player list every 20 server ticks. Each refresh rebroadcasts every player's
 * display-name entry and sends a fixed header plus a footer with the color legend and the online
 * count. colorFor picks a name color: blue for players idle at least AFK_MILLIS, otherwise red in
 * the Nether, light purple in the End and green anywhere else. displayName turns that color into
 * the player's plain-text name.
 */
package dev.tellenex.social;

import java.util.Collection;
import java.util.EnumSet;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;

public final class TabListService {

  /**
   * 300000 ms is five minutes without action.
   */
  static final long AFK_MILLIS = 300_000L;

  private static final Component HEADER = Component.empty()
      .append(Component.literal("\n◆  A N A T H E M A  ◆\n")
          .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
      .append(Component.literal("mc.example").withStyle(ChatFormatting.DARK_PURPLE));

  public void registerCallbacks() {
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      // At the normal 20 ticks per second this is about once a second.
      if (server.getTickCount() % 20L == 0L) {
        refresh(server);
      }
    });
  }

  private static void refresh(MinecraftServer server) {
    Collection<ServerPlayer> players = server.getPlayerList().getPlayers();
    // With nobody online, no packets are built or sent.
    if (players.isEmpty())
      return;

    server.getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(
        EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME), players));

    Component footer = Component.empty()
        .append(Component.literal("\n■ ").withStyle(ChatFormatting.GREEN))
        .append(Component.literal("Обычный мир  ").withStyle(ChatFormatting.GRAY))
        .append(Component.literal("■ ").withStyle(ChatFormatting.RED))
        .append(Component.literal("Незер  ").withStyle(ChatFormatting.GRAY))
        .append(Component.literal("■ ").withStyle(ChatFormatting.LIGHT_PURPLE))
        .append(Component.literal("Энд  ").withStyle(ChatFormatting.GRAY))
        .append(Component.literal("■ ").withStyle(ChatFormatting.BLUE))
        .append(Component.literal("AFK\n").withStyle(ChatFormatting.GRAY))
        .append(Component.literal("Онлайн: " + players.size() + "/" + server.getMaxPlayers())
            .withStyle(ChatFormatting.DARK_GRAY));
    server.getPlayerList().broadcastAll(new ClientboundTabListPacket(HEADER, footer));
  }

  public static Component displayName(ServerPlayer player) {
    return Component.literal(player.getPlainTextName()).withStyle(colorFor(player));
  }

  static ChatFormatting colorFor(ServerPlayer player) {
    long lastAction = player.getLastActionTime();
    // A last-action time of 0 counts as never recorded and is not AFK. With last action 1000000
    // and now 1300000, the gap equals 300000, so the player is AFK.
    boolean afk = lastAction > 0L && Util.getMillis() - lastAction >= AFK_MILLIS;
    return colorFor(afk, player.level().dimension());
  }

  static ChatFormatting colorFor(boolean afk, ResourceKey<Level> dimension) {
    // The AFK check runs first, so idleness overrides the dimension color; custom dimensions fall
    // through to green.
    if (afk)
      return ChatFormatting.BLUE;
    if (dimension == Level.NETHER)
      return ChatFormatting.RED;
    if (dimension == Level.END)
      return ChatFormatting.LIGHT_PURPLE;
    return ChatFormatting.GREEN;
  }
}
