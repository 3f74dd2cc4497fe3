// Stand-in for Minecraft's ARGB: packing and blending 32-bit ARGB colours.
package net.minecraft.util;

/**
 * Packs and unpacks 32-bit colours with alpha in the top byte, and scales or blends them channel
 * by channel.
 */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) { return color >>> 24; }
    public static int red(int color) { return color >> 16 & 0xFF; }
    public static int green(int color) { return color >> 8 & 0xFF; }
    public static int blue(int color) { return color & 0xFF; }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int multiplyAlpha(int color, float factor) {
        int alpha = Math.round(alpha(color) * Math.max(0.0F, Math.min(1.0F, factor)));
        return color(alpha, red(color), green(color), blue(color));
    }

    /** Blends each channel from the first colour toward the second, in sRGB space. */
    public static int srgbLerp(float delta, int from, int to) {
        return color(lerp(delta, alpha(from), alpha(to)), lerp(delta, red(from), red(to)),
                lerp(delta, green(from), green(to)), lerp(delta, blue(from), blue(to)));
    }

    private static int lerp(float delta, int from, int to) {
        return Math.round(from + delta * (to - from));
    }
}
