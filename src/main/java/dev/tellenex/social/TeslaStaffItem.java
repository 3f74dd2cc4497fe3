/*
 * Handles using a staff that strikes the living entity the player aims at, then jumps to nearby
 * living entities, damaging each one and drawing particle arcs between them. All of the work runs
 * on the server inside use. It picks the first target with a ray, checks for a magnetic storm
 * event and for thunder, asks TeslaStaffModel for the hop radius, chain length and per-hop damage,
 * builds the chain, then applies damage, effects, a 100-tick cooldown and one point of durability.
 * The ray pick and the chain search share validTarget, so both use the same filter.
 */
package dev.tellenex.social;

import dev.tellenex.Tellenex;
import dev.tellenex.events.EventAreaModel;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventPhase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class TeslaStaffItem extends Item {
    /**
     * Dust particle drawn on odd-numbered arc steps, alternating with electric sparks on even
     * ones.
     */
    private static final DustParticleOptions ELECTRIC_BLUE = new DustParticleOptions(0x8FEAFF, 0.85F);
    /**
     * Length in blocks of the aim segment cast from the eye along the look direction.
     */
    private static final double TARGETING_RANGE = 24.0;

    public TeslaStaffItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack staff = player.getItemInHand(hand);
        // The client reports success and stops here, so targeting, damage and cooldown only ever
        // happen on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }
        // The cooldown is checked before any target search, so a staff on cooldown never strikes.
        if (serverPlayer.getCooldowns().isOnCooldown(staff)) {
            return InteractionResult.FAIL;
        }
        LivingEntity first = firstTarget(serverLevel, serverPlayer);
        // With nothing in the aim segment the use fails before the cooldown or durability cost is
        // applied, so a miss costs nothing.
        if (first == null) {
            return InteractionResult.FAIL;
        }
        boolean magneticStorm = inMagneticStorm(serverPlayer);
        // The weather boost needs all three conditions: a thunderstorm, rain at the player's
        // block, and open sky above the eye block.
        boolean weatherBoost = serverLevel.isThundering()
                && serverLevel.isRainingAt(serverPlayer.blockPosition())
                && serverLevel.canSeeSky(BlockPos.containing(serverPlayer.getEyePosition()));
        double radius = TeslaStaffModel.transitionRadius(weatherBoost, magneticStorm);
        int maximumTargets = TeslaStaffModel.maximumTargets(magneticStorm);
        List<LivingEntity> chain = buildChain(serverLevel, serverPlayer, first, radius, maximumTargets, magneticStorm);
        Vec3 previous = serverPlayer.getEyePosition();
        // Each arc starts at the previous link's eye, and at the player's eye for index 0, so the
        // arcs form one connected path. Damage falls with index: the third target (index 2) takes
        // 2.0, or 2.5 with the weather boost.
        for (int index = 0; index < chain.size(); index++) {
            LivingEntity target = chain.get(index);
            drawArc(serverLevel, previous, target.getEyePosition());
            target.hurtServer(serverLevel, serverPlayer.damageSources().magic(),
                    TeslaStaffModel.damage(index, weatherBoost));
            previous = target.getEyePosition();
        }
        // The flash and the sound play once at the first target, however long the chain is.
        serverLevel.sendParticles(ColorParticleOption.create(
                ParticleTypes.FLASH, 0xD9FAFF), first.getX(), first.getY() + 1.0, first.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        serverLevel.playSound(null, first.getX(), first.getY(), first.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.72F, 1.55F);
        // Cooldown and durability are charged only after a strike has landed.
        serverPlayer.getCooldowns().addCooldown(staff, 100);
        staff.hurtAndBreak(1, serverPlayer, hand);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Casts a segment TARGETING_RANGE blocks long from the eye and returns the living entity
     * ProjectileUtil reports on it. Entity boxes are grown by 0.35 for the hit test, and the
     * search box is the segment's bounds grown by 1. Returns null when nothing valid is hit.
     */
    private static LivingEntity firstTarget(ServerLevel level, ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(TARGETING_RANGE));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player, start, end,
                new AABB(start, end).inflate(1.0),
                entity -> validTarget(entity, player), 0.35F);
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * Builds the chain greedily. Each round searches a box around the last link grown by radius,
     * skips entities already visited, and takes the one nearest to the last link. In unstable mode
     * with two or more candidates there is a 15% chance to take a random one instead, which may
     * still be the nearest. The chain stops at maximumTargets or when no candidate remains. During
     * a storm that means the first target plus up to three hops.
     */
    private static List<LivingEntity> buildChain(
            ServerLevel level, ServerPlayer player, LivingEntity first, double radius,
            int maximumTargets, boolean unstable) {
        List<LivingEntity> chain = new ArrayList<>();
        // Entity ids are tracked so that no entity is struck twice and the chain cannot bounce
        // back to an earlier link.
        Set<Integer> visited = new HashSet<>();
        chain.add(first);
        visited.add(first.getId());
        while (chain.size() < maximumTargets) {
            LivingEntity origin = chain.getLast();
            // The search area is a box, not a sphere, so a diagonal hop can reach further than
            // radius.
            List<LivingEntity> candidates = level.getEntities(
                    EntityTypeTest.forClass(LivingEntity.class),
                    origin.getBoundingBox().inflate(radius),
                    entity -> validTarget(entity, player) && !visited.contains(entity.getId()));
            if (candidates.isEmpty()) {
                break;
            }
            // Sorting by squared distance from the current link puts the nearest candidate first.
            candidates.sort(Comparator.comparingDouble(origin::distanceToSqr));
            LivingEntity next = unstable && candidates.size() > 1
                    && player.getRandom().nextFloat() < 0.15F
                    ? candidates.get(player.getRandom().nextInt(candidates.size()))
                    : candidates.getFirst();
            chain.add(next);
            visited.add(next.getId());
        }
        return chain;
    }

    /**
     * Accepts living, alive, pickable entities other than the caster, and excludes players in
     * spectator mode.
     */
    private static boolean validTarget(Entity entity, ServerPlayer player) {
        return entity instanceof LivingEntity living && entity != player
                && entity.isAlive() && entity.isPickable()
                && (!(living instanceof Player targetPlayer) || !targetPlayer.isSpectator());
    }

    /**
     * True when any EventManager service holds an ACTIVE snapshot of type magnetic_storm whose
     * area contains the player's dimension and X/Z position. If no manager is found or none
     * matches, the result is false.
     */
    private static boolean inMagneticStorm(ServerPlayer player) {
        return Tellenex.runtime().context().services().find(EventManager.class)
                .stream().flatMap(manager -> manager.snapshots().stream())
                .anyMatch(event -> event.typeId().equals("magnetic_storm")
                        && event.phase() == EventPhase.ACTIVE
                        && EventAreaModel.contains(event.area(),
                        player.level().dimension().identifier().toString(),
                        player.getX(), player.getZ()));
    }

    /**
     * Places about two particles per block, with at least 3. A 4.2-block gap gives ceil(8.4) = 9
     * steps. Counting starts at 1, so the start point itself is not drawn. The last step lands
     * exactly on end with no jitter. Jitter is a fixed sine offset of up to 0.08, added to x and
     * subtracted from z.
     */
    private static void drawArc(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.subtract(start);
        int steps = Math.max(3, (int) Math.ceil(delta.length() * 2.0));
        for (int index = 1; index <= steps; index++) {
            double progress = (double) index / steps;
            Vec3 point = start.add(delta.scale(progress));
            double jitter = index == steps ? 0.0 : Math.sin(index * 2.37) * 0.08;
            level.sendParticles(index % 2 == 0 ? ParticleTypes.ELECTRIC_SPARK : ELECTRIC_BLUE,
                    point.x() + jitter, point.y(), point.z() - jitter, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }
}
