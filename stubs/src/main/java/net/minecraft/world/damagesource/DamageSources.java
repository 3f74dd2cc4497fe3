// Stand-in for Minecraft's DamageSources: makes the damage sources the mod deals.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Needs no registry access and offers only six kinds, unlike Minecraft's, which reads its damage
 * types from the world's registries.
 */
public class DamageSources {
    public static final DamageType GENERIC = new DamageType("generic");
    public static final DamageType MAGIC = new DamageType("magic");
    public static final DamageType FREEZE = new DamageType("freeze");
    public static final DamageType ON_FIRE = new DamageType("onFire");
    public static final DamageType PLAYER_ATTACK = new DamageType("player");
    public static final DamageType THORNS = new DamageType("thorns");

    private final DamageSource generic = new DamageSource(GENERIC);
    private final DamageSource magic = new DamageSource(MAGIC);
    private final DamageSource freeze = new DamageSource(FREEZE);
    private final DamageSource onFire = new DamageSource(ON_FIRE);

    public DamageSource generic() { return generic; }
    public DamageSource magic() { return magic; }
    public DamageSource freeze() { return freeze; }
    public DamageSource onFire() { return onFire; }
    public DamageSource playerAttack(Player player) { return new DamageSource(PLAYER_ATTACK, player); }
    public DamageSource thorns(Entity entity) { return new DamageSource(THORNS, entity); }
}
