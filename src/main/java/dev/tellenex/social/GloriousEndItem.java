/*
 * Wind-charge gun item. On use, the server checks the cooldown and ammo and spends wind charges,
 * offhand first. It then fires either a hitscan shot along the look ray or, while crouching, a
 * short-range area blast, and after that starts the cooldown and takes durability.
 * GloriousEndModel supplies the ammo counts, cooldowns, damage and durability cost. The shot and
 * ammo helpers keep no state and work only on the player passed in, and creative players skip both
 * the ammo check and the spending.
 */
package dev.tellenex.social;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class GloriousEndItem extends Item {
    /**
     * Maximum reach in blocks of the normal shot's ray.
     */
    private static final double RANGE = 24.0D;

    public GloriousEndItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack weapon = player.getItemInHand(hand);
        // The client just reports success so the use animation plays; every real effect happens in
        // the server branch below.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }
        // The cooldown is tracked against the held item; while it runs, use fails before any ammo
        // is checked or spent.
        if (serverPlayer.getCooldowns().isOnCooldown(weapon)) {
            return InteractionResult.FAIL;
        }

        // Crouching selects the charged blast: 3 charges, 160 ticks of cooldown and 3 durability,
        // against 1 charge, 24 ticks and 1 durability standing.
        boolean charged = serverPlayer.isCrouching();
        int ammo = GloriousEndModel.ammo(charged);
        // Ammo is checked before anything is taken, so a failed check leaves the inventory alone
        // and only shows the required count on the action bar.
        if (!hasAmmo(serverPlayer, ammo)) {
            serverPlayer.sendOverlayMessage(Component.translatable("message.tellenex.glorious_end.no_ammo", ammo));
            return InteractionResult.FAIL;
        }
        // Charges are spent before firing, so they are used up even when the shot hits nothing.
        consumeAmmo(serverPlayer, ammo);

        if (charged) {
            chargedBlast(serverLevel, serverPlayer);
        } else {
            normalShot(serverLevel, serverPlayer);
        }

        serverPlayer.getCooldowns().addCooldown(weapon, GloriousEndModel.cooldownTicks(charged));
        weapon.hurtAndBreak(GloriousEndModel.durabilityCost(charged), serverPlayer, hand);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Traces up to RANGE blocks from the eyes along the look direction and takes the first living,
     * alive entity other than the shooter; the search box is the ray's box grown by one block, and
     * entity boxes grow by 0.35. The trail is drawn to the hit point, or to the ray's end on a
     * miss.
     */
    private static void normalShot(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
        EntityHitResult result = ProjectileUtil.getEntityHitResult(
                level,
                player,
                eye,
                end,
                new AABB(eye, end).inflate(1.0D),
                entity -> entity instanceof LivingEntity && entity != player && entity.isAlive(),
                0.35F
        );
        Vec3 particleEnd = result == null ? end : result.getLocation();
        windTrail(level, eye, particleEnd);

        if (result != null && result.getEntity() instanceof LivingEntity target) {
            target.hurtServer(level, player.damageSources().playerAttack(player), GloriousEndModel.NORMAL_DAMAGE);
            // Knockback follows the look direction at scale 1.45, with the upward part raised by
            // 0.30 and kept at least 0.32; looking straight down gives -1.45 + 0.30 = -1.15, so
            // the target is still lifted by 0.32.
            Vec3 push = player.getLookAngle().normalize().scale(1.45D);
            target.push(push.x(), Math.max(0.32D, push.y() + 0.30D), push.z());
        }

        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.WIND_CHARGE_THROW,
                SoundSource.PLAYERS,
                1.0F,
                0.78F
        );
    }

    /**
     * Affects every living, alive entity except the shooter inside a cube reaching 5 blocks each
     * way from a point 4 blocks ahead of the eyes; each one takes the charged damage and is thrown
     * away from that point.
     */
    private static void chargedBlast(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.getEyePosition().add(player.getLookAngle().scale(4.0D));
        List<Entity> targets = level.getEntities(
                player,
                new AABB(center, center).inflate(5.0D),
                entity -> entity instanceof LivingEntity && entity.isAlive() && entity != player
        );

        for (Entity entity : targets) {
            Vec3 push = entity.position().subtract(center);
            // An entity almost exactly on the centre gives no usable direction, so the look
            // direction stands in rather than normalising a near-zero vector.
            if (push.lengthSqr() < 0.001D) {
                push = player.getLookAngle();
            }
            push = push.normalize();
            entity.hurtServer(level, player.damageSources().playerAttack(player), GloriousEndModel.CHARGED_DAMAGE);
            // The horizontal push is 1.9 along the away direction with a fixed 0.50 lift, whatever
            // the vertical offset from the centre.
            entity.push(push.x() * 1.9D, 0.50D, push.z() * 1.9D);
        }

        level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, center.x(), center.y(), center.z(), 2, 0.35D, 0.35D, 0.35D, 0.0D);
        level.sendParticles(ParticleTypes.CLOUD, center.x(), center.y(), center.z(), 28, 2.0D, 1.4D, 2.0D, 0.18D);
        level.playSound(
                null,
                center.x(),
                center.y(),
                center.z(),
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS,
                1.35F,
                0.72F
        );
    }

    private static void windTrail(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.subtract(start);
        // About 1.5 particles per block, never fewer than 2; a 24-block miss gives ceil(36) = 36
        // points and a 0.5-block hit gives 2. The loop starts at 1, so no particle sits on the eye
        // and the last one lands on the end point.
        int steps = Math.max(2, (int) Math.ceil(delta.length() * 1.5D));
        for (int i = 1; i <= steps; i++) {
            Vec3 point = start.add(delta.scale(i / (double) steps));
            level.sendParticles(ParticleTypes.SMALL_GUST, point.x(), point.y(), point.z(), 1, 0.04D, 0.04D, 0.04D, 0.0D);
        }
    }

    private static boolean hasAmmo(ServerPlayer player, int required) {
        if (player.isCreative()) {
            return true;
        }
        // Offhand charges are counted first, then inventory stacks are added, returning as soon as
        // the running total reaches the requirement.
        int count = player.getOffhandItem().is(Items.WIND_CHARGE) ? player.getOffhandItem().getCount() : 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(Items.WIND_CHARGE)) {
                count += stack.getCount();
            }
            if (count >= required) {
                return true;
            }
        }
        return count >= required;
    }

    /**
     * Takes from the offhand first, then from each inventory stack in turn, as much as it holds,
     * until the amount is used up; needing 3 with 1 in the offhand and a stack of 5 leaves the
     * offhand empty and the stack at 3. It expects hasAmmo to have passed first.
     */
    private static void consumeAmmo(ServerPlayer player, int amount) {
        if (player.isCreative()) {
            return;
        }
        ItemStack offhand = player.getOffhandItem();
        if (offhand.is(Items.WIND_CHARGE)) {
            int consumed = Math.min(amount, offhand.getCount());
            offhand.shrink(consumed);
            amount -= consumed;
        }
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (amount <= 0) {
                return;
            }
            if (!stack.is(Items.WIND_CHARGE)) {
                continue;
            }
            int consumed = Math.min(amount, stack.getCount());
            stack.shrink(consumed);
            amount -= consumed;
        }
    }
}
