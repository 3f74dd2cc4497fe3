// Stand-in for Minecraft's FogData: fog distances and colour for one frame.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalStart;
    public float renderDistanceStart;
    public float environmentalEnd;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
    public final Color color = new Color();

    /** Red, green, blue and alpha from 0 to 1. */
    public static final class Color {
        public float x;
        public float y;
        public float z;
        public float w = 1.0F;
    }
}
