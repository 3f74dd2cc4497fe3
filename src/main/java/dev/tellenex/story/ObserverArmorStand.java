/*
 * Armor stand subclass that ObserverService places as a figure players cannot interact with. Its
 * overrides keep it out of chunk saves, crosshair picking and attack targeting, and every damage
 * attempt returns false, so it exists only in memory until it is discarded.
 */
package dev.tellenex.story;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

/** Inert silhouette used by the observer; it cannot be attacked, picked or saved. */
final class ObserverArmorStand extends ArmorStand {
    ObserverArmorStand(Level level, double x, double y, double z) {
        super(EntityTypes.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean attackable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
