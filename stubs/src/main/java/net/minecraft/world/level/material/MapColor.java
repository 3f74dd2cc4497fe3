// Stand-in for Minecraft's MapColor: the map colour a block is drawn with (a name only here).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor("none");
    public static final MapColor SNOW = new MapColor("snow");
    public static final MapColor COLOR_ORANGE = new MapColor("color_orange");
    public static final MapColor COLOR_BLUE = new MapColor("color_blue");
    public static final MapColor COLOR_RED = new MapColor("color_red");
    public static final MapColor COLOR_BLACK = new MapColor("color_black");

    private final String name;

    private MapColor(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "MapColor{" + name + "}"; }
}
