// Stand-in for Minecraft's Fluid: a fluid kind (empty, water, lava).
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    protected Fluid(String name, boolean source) {
        this.name = name;
        this.defaultState = new FluidState(this, source);
    }

    public FluidState defaultFluidState() { return defaultState; }

    @Override
    public String toString() { return "Fluid{" + name + "}"; }
}
