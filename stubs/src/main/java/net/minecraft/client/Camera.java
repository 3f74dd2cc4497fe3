// Stand-in for Minecraft's Camera: the view rotation, taken from the client's player on each update.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

public class Camera {
    private float yRot;
    private float xRot;

    public void update(DeltaTracker deltaTracker) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            setRotation(player.getYRot(), player.getXRot());
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }
}
