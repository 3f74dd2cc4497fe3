// Stand-in for Minecraft's EntityRenderState: the per-frame values a renderer extracts from an entity.
package net.minecraft.client.renderer.entity.state;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public int outlineColor;
    public boolean isPassenger;
    public List<LeashState> leashStates;

    public static class LeashState {
        public Vec3 offset = Vec3.ZERO;
        public Vec3 start = Vec3.ZERO;
        public Vec3 end = Vec3.ZERO;
        public int startBlockLight;
        public int endBlockLight;
        public int startSkyLight;
        public int endSkyLight;
        public boolean slack;
    }
}
