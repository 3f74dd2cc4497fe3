// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection, game mode, permissions, open menu and messages sent through the connection.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.util.Util;
import net.minecraft.world.level.gamerules.GameRules;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public AbstractContainerMenu containerMenu;
    private GameType gameType = GameType.SURVIVAL;
    private PermissionSet permissions = PermissionSet.NONE;
    private long lastActionTime = Util.getMillis();
    private int containerCounter;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public MinecraftServer getServer() { return server; }

    public GameType gameMode() { return gameType; }

    public boolean setGameMode(GameType gameType) {
        if (this.gameType == gameType) {
            return false;
        }
        this.gameType = gameType;
        getAbilities().instabuild = gameType == GameType.CREATIVE;
        getAbilities().mayfly = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        return true;
    }

    @Override
    public boolean isCreative() { return gameType == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    public PermissionSet permissions() { return permissions; }

    /** Set by the server from its operator list when the player joins. */
    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }

    public long getLastActionTime() { return lastActionTime; }
    public void resetLastActionTime() { lastActionTime = Util.getMillis(); }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** Sends a chat line, or the action-bar text when overlay is true, through the connection. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) {
            connection.send(new ClientboundSystemChatPacket(message, overlay));
        }
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    /** Opens the provider's menu as the player's container menu. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() { containerMenu = null; }

    public PlayerAdvancements getAdvancements() { return advancements; }

    /** The name the tab list shows; null shows the profile name. */
    public Component getTabListDisplayName() { return null; }

    /** Tells every player how this player died when the death message rule is on, then dies. */
    @Override
    public void die(DamageSource source) {
        if (level().getGameRules().get(GameRules.SHOW_DEATH_MESSAGES)) {
            server.getPlayerList().broadcastAll(new ClientboundSystemChatPacket(
                    Component.translatable("death.attack." + source.getMsgId(), getDisplayName()), false));
        }
        super.die(source);
    }

    /** Commands the player types run as the player, at its position, with its permissions. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), permissions, getPlainTextName(), getDisplayName(), server, this);
    }
}
