// Stand-in for Minecraft's SoundType: the sound set of a block (a name only; no sound is played here).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType AMETHYST = new SoundType("amethyst");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "SoundType{" + name + "}"; }
}
