// Stand-in for Minecraft's Player: an avatar with a profile, inventory (which also holds its equipment), food, abilities, item cooldowns and a pose kept from its movement flags.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    public boolean isCreative() { return false; }
    public boolean hasInfiniteMaterials() { return isCreative(); }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItem(inventory.slotFor(slot)); }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItem(inventory.slotFor(slot), stack); }

    /** Players with invulnerable abilities (creative, spectator) take no damage. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return !abilities.invulnerable && super.hurtServer(level, source, amount);
    }

    /** Puts the stack into the inventory; false when it did not all fit. */
    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /** A bare-hand hit: one point of player damage. */
    public void attack(Entity target) {
        if (target.attackable() && level() instanceof ServerLevel serverLevel) {
            target.hurtServer(serverLevel, damageSources().playerAttack(this), 1.0F);
        }
    }

    /** Using an entity does nothing by default in the plain engine. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable) {
            foodData.addExhaustion(exhaustion);
        }
    }

    /** Shows a message to the player: in the action bar when overlay is true, in chat otherwise. */
    public void displayClientMessage(Component message, boolean overlay) {
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    /** Throws the stack out in front of the player as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.addFreshEntity(item);
        }
        return item;
    }

    /** Picks the pose from the movement flags. */
    protected void updatePlayerPose() {
        Pose pose;
        if (isFallFlying()) {
            pose = Pose.FALL_FLYING;
        } else if (isSleeping()) {
            pose = Pose.SLEEPING;
        } else if (isSwimming()) {
            pose = Pose.SWIMMING;
        } else if (isCrouching() && !abilities.flying) {
            pose = Pose.CROUCHING;
        } else {
            pose = Pose.STANDING;
        }
        setPose(pose);
    }

    @Override
    public void tick() {
        super.tick();
        // The plain engine has no falling: a player stands on the ground where the block under the feet blocks motion,
        // and is in water where the feet are.
        setOnGround(level().getBlockState(blockPosition().below()).blocksMotion());
        setInWater(level().getBlockState(blockPosition()).getFluidState().is(Fluids.WATER));
        cooldowns.tick();
        updatePlayerPose();
    }
}
