// Stand-in for Minecraft's FlowingFluid: a fluid with a source state (no flowing here).
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final FluidState source;
    private final FluidState falling;

    FlowingFluid(String name) {
        super(name, true);
        this.source = defaultFluidState();
        this.falling = new FluidState(this, true);
    }

    /** The source state; {@code falling} gives the source that is falling down. */
    public FluidState getSource(boolean falling) { return falling ? this.falling : source; }
}
