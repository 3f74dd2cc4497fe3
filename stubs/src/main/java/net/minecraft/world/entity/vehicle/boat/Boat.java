// Stand-in for Minecraft's Boat: a rideable boat with its wobble and damage state and the item it drops as.
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Keeps wobble and damage as plain fields; picking gives a new stack of the drop item.
 */
public class Boat extends Entity {
    private final Supplier<Item> dropItem;
    private int hurtTime;
    private int hurtDir = 1;
    private float damage;

    public Boat(EntityType<? extends Boat> type, Level level, Supplier<Item> dropItem) {
        super(type, level);
        this.dropItem = dropItem;
    }

    public int getHurtTime() { return hurtTime; }
    public void setHurtTime(int hurtTime) { this.hurtTime = hurtTime; }
    public int getHurtDir() { return hurtDir; }
    public void setHurtDir(int hurtDir) { this.hurtDir = hurtDir; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }

    @Override
    public ItemStack getPickResult() { return new ItemStack(dropItem.get()); }
}
