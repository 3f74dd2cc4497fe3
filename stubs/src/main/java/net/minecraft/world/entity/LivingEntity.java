// Stand-in for Minecraft's LivingEntity: keeps health lowered by damage, effects whose durations tick down, attributes with modifiers and equipment per slot.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean fallFlying;
    private boolean sleeping;
    private boolean usingItem;
    private DamageSource lastDamageSource;
    private boolean dead;
    public int hurtTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Only these two attributes exist, so getAttribute gives null for others and
        // getAttributeValue falls back to the default; Minecraft builds each entity's attributes
        // from its type.
        attributes.put(Attributes.MAX_HEALTH, new AttributeInstance(Attributes.MAX_HEALTH));
        attributes.put(Attributes.MOVEMENT_SPEED, new AttributeInstance(Attributes.MOVEMENT_SPEED));
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
    }

    public float getHealth() { return health; }
    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
        if (this.health > 0.0F) {
            dead = false;
        }
    }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    /** Lowers health by the amount; at zero health the entity dies. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Uses the raw amount, with no armour, resistance or hurt cooldown, and invulnerability
        // blocks every source; Minecraft reduces damage and lets some sources past
        // invulnerability.
        if (!isAlive() || amount <= 0.0F || isInvulnerable()) {
            return false;
        }
        lastDamageSource = source;
        hurtTime = 10;
        setHealth(health - amount);
        // Reports the same value as base and taken damage, since nothing here reduces it.
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        if (health <= 0.0F) {
            die(source);
        }
        return true;
    }

    public DamageSource getLastDamageSource() { return lastDamageSource; }

    /** Tells the death listeners (and the killer's); a dead non-player entity then leaves its level. */
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            if (source.getEntity() != null) {
                ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker()
                        .afterKilledOtherEntity(serverLevel, source.getEntity(), this, source);
            }
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
        // Removed at once, with no death animation or loot drop as in Minecraft.
        if (!(this instanceof Player)) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill(ServerLevel level) {
        setHealth(0.0F);
        die(damageSources().generic());
    }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /** A stronger or longer instance replaces the current one of the same effect. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current != null && current.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        if (current != null && current.getAmplifier() == effect.getAmplifier()
                && !current.isInfiniteDuration() && !effect.isInfiniteDuration()
                && current.getDuration() >= effect.getDuration()) {
            return false;
        }
        // Drops the old instance outright; Minecraft keeps a weaker, longer one hidden under a
        // stronger new one and restores it when the stronger one ends.
        activeEffects.put(effect.getEffect(), new MobEffectInstance(effect));
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    /** The plain engine traces no rays: an entity in the same level is in sight. */
    public boolean hasLineOfSight(Entity entity) {
        return entity.level() == level();
    }

    public boolean isFallFlying() { return fallFlying; }
    public void startFallFlying() { fallFlying = true; }
    public void stopFallFlying() { fallFlying = false; }
    public boolean isSleeping() { return sleeping; }
    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }
    public boolean onClimbable() { return false; }
    public boolean isUsingItem() { return usingItem; }
    public void startUsingItem(InteractionHand hand) { usingItem = true; }
    public void stopUsingItem() { usingItem = false; }

    /** Counts effects down each tick and drops the ones that ran out. */
    @Override
    public void tick() {
        // No movement or gravity is applied and effects only count down, unlike Minecraft's living
        // tick.
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) {
            if (!effect.tick()) {
                activeEffects.remove(effect.getEffect());
            }
        }
    }
}
