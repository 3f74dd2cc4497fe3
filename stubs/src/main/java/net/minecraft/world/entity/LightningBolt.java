// Stand-in for Minecraft's LightningBolt: a bolt entity that may be visual only; it strikes nothing in the plain engine.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public boolean isVisualOnly() { return visualOnly; }
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
}
