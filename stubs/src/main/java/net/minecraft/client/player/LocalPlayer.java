// Stand-in for Minecraft's LocalPlayer: the client's player, mirroring the server player it plays as (same id, position, rotation, pose and ticks); its messages go to the client's chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    private final Player source;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, Player source) {
        super(level, source.getGameProfile());
        this.minecraft = minecraft;
        this.source = source;
        syncFromSource();
    }

    /** The client and the server agree on entity ids. */
    @Override
    public int getId() {
        return source.getId();
    }

    /** Copies what the server last knew about the player. */
    public void syncFromSource() {
        setPos(source.getX(), source.getY(), source.getZ());
        setYRot(source.getYRot());
        setXRot(source.getXRot());
        setPose(source.getPose());
        setOnGround(source.onGround());
        setInWater(source.isInWater());
        tickCount = source.tickCount;
    }

    public void sendSystemMessage(Component message) {
        minecraft.gui.getChat().addMessage(message);
    }
}
