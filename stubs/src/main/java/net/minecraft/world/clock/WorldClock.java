// Stand-in for Minecraft's WorldClock: a named clock whose ticks the server counts (the overworld day clock).
package net.minecraft.world.clock;

public final class WorldClock {
    private final String name;

    public WorldClock(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "WorldClock{" + name + "}"; }
}
