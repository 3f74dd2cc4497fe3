/*
 * Spawns an invisible, silent armor stand dressed as a dark figure at a distance from a player,
 * and removes it again. active tracks at most one figure per player, and each spawn first removes
 * the old one. Each removal starts a per-player cooldown in naturalCooldowns, which only natural
 * appearances check. After registerCallbacks, every server tick checks each figure's end
 * conditions, and every NATURAL_CHECK_INTERVAL ticks players may get a random natural appearance.
 * Both maps are cleared when the server stops.
 */
package dev.tellenex.story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Rare, ephemeral observer presence. It never targets the player and is not
 * persisted; natural appearances skip players in creative or spectator mode.
 */
public final class ObserverService {
    static final int MIN_DISTANCE = 48;
    static final int MAX_DISTANCE = 80;
    /**
     * This is 240 ticks, 12 seconds at 20 ticks per second; natural appearances use the same
     * lifetime.
     */
    static final int MANUAL_LIFETIME_TICKS = 20 * 12;
    static final int NATURAL_CHECK_INTERVAL = 20 * 10;
    /**
     * The odds are one in 900 per check. With checks every 200 ticks, an eligible player gets a
     * natural figure about once per 180000 ticks on average.
     */
    static final int NATURAL_CHANCE = 900;
    /**
     * This is 48000 ticks, 40 minutes at 20 ticks per second, counted from the tick a figure is
     * removed.
     */
    static final long NATURAL_COOLDOWN_TICKS = 20L * 60L * 40L;

    private final Map<UUID, ActiveObserver> active = new HashMap<>();
    private final Map<UUID, Long> naturalCooldowns = new HashMap<>();

    public void registerCallbacks() {
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    public boolean spawnFor(ServerPlayer player) {
        Optional<Vec3> position = findLoadedPosition(player);
        // Returns true only when a position was found and the entity was actually added to the
        // level.
        return position.filter(pos -> spawnAt(player, pos, MANUAL_LIFETIME_TICKS)).isPresent();
    }

    /** Administrative spawn at a given block, provided its chunk is loaded. */
    public boolean spawnAt(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.level();
        if (!level.dimension().equals(player.level().dimension()) || !level.hasChunkAt(position)) {
            return false;
        }
        return spawnAt(player, Vec3.atBottomCenterOf(position), MANUAL_LIFETIME_TICKS);
    }

    public boolean dismiss(ServerPlayer player) {
        return remove(player.getUUID(), player.level().getGameTime());
    }

    public int activeCount() {
        return active.size();
    }

    private void tick(MinecraftServer server) {
        long overworldTime = server.overworld().getGameTime();
        // The loop runs over a copy because remove edits the active map during iteration.
        for (ActiveObserver apparition : new ArrayList<>(active.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(apparition.viewerId());
            // Figures are dropped when their viewer has left, their entity is gone, or the viewer
            // is in another level.
            if (player == null || apparition.stand().isRemoved() || player.level() != apparition.stand().level()) {
                remove(apparition.viewerId(), overworldTime);
                continue;
            }

            double distanceSquared = player.distanceToSqr(apparition.stand());
            // 12 squared is 144, so a player closing to under 12 blocks ends the figure, as does
            // reaching its expiry tick.
            if (distanceSquared < 12.0D * 12.0D || overworldTime >= apparition.expiresAtTick()) {
                remove(apparition.viewerId(), overworldTime);
                continue;
            }

            Vec3 observerEye = apparition.stand().position().add(0.0D, 1.55D, 0.0D);
            Vec3 direction = observerEye.subtract(player.getEyePosition()).normalize();
            // This is the dot product of the look vector with the unit vector to the figure's head
            // height. Above 0.975 the figure is within about 13 degrees of the crosshair and
            // counts as seen.
            double lookDot = player.getLookAngle().dot(direction);
            if (lookDot > 0.975D) {
                apparition.seen = true;
                apparition.unseenTicks = 0;
            } else if (apparition.seen && lookDot < 0.55D && ++apparition.unseenTicks >= 30) {
                remove(apparition.viewerId(), overworldTime);
            }
        }

        // Natural checks run only when the overworld game time is divisible by 200.
        if (overworldTime % NATURAL_CHECK_INTERVAL != 0L) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            tryNaturalAppearance(player, overworldTime);
        }
    }

    private void tryNaturalAppearance(ServerPlayer player, long gameTime) {
        // A player with no cooldown entry gets Long.MIN_VALUE, so any game time passes the
        // cooldown test.
        boolean canAppear = ObserverModel.canAppearNaturally(
            player.level().dimension() == Level.OVERWORLD,
            player.isCreative(), player.isSpectator(), active.containsKey(player.getUUID()),
            gameTime, naturalCooldowns.getOrDefault(player.getUUID(), Long.MIN_VALUE),
            ObserverModel.isNight(player.level().getOverworldClockTime()) || player.level().isRaining());
        // The random roll happens only after every condition passes.
        if (!canAppear || player.getRandom().nextInt(NATURAL_CHANCE) != 0) {
            return;
        }
        findLoadedPosition(player).ifPresent(position -> spawnAt(player, position, MANUAL_LIFETIME_TICKS));
    }

    private Optional<Vec3> findLoadedPosition(ServerPlayer player) {
        ServerLevel level = player.level();
        // There are up to 8 tries. If none gives a loaded column with open sky, the result is
        // empty and nothing spawns.
        for (int attempt = 0; attempt < 8; attempt++) {
            double distance = MIN_DISTANCE + player.getRandom().nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            // The yaw stays within 50 degrees either side of the player's facing, so the figure
            // lands ahead of them. With yaw 0 pointing to +Z, a yaw of 0 and a distance of 60 give
            // offsets of x 0 and z +60.
            double yaw = Math.toRadians(player.getYRot() + player.getRandom().nextDouble() * 100.0D - 50.0D);
            int x = (int) Math.floor(player.getX() - Math.sin(yaw) * distance);
            int z = (int) Math.floor(player.getZ() + Math.cos(yaw) * distance);
            BlockPos column = new BlockPos(x, player.getBlockY(), z);
            if (!level.hasChunkAt(column)) {
                continue;
            }
            // The heightmap gives the first Y above the top motion-blocking, non-leaf block, so
            // the figure stands on that block. Columns at the world floor or without open sky are
            // skipped.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            if (y <= level.getMinY() + 1 || !level.canSeeSky(ground.above())) {
                continue;
            }
            return Optional.of(new Vec3(x + 0.5D, y, z + 0.5D));
        }
        return Optional.empty();
    }

    private boolean spawnAt(ServerPlayer player, Vec3 position, int lifetimeTicks) {
        // Replacing a player's current figure also restarts their natural cooldown through remove.
        remove(player.getUUID(), player.level().getGameTime());
        ObserverArmorStand stand = new ObserverArmorStand(player.level(), position.x(), position.y(), position.z());
        stand.setInvisible(true);
        stand.setInvulnerable(true);
        stand.setNoGravity(true);
        stand.setNoBasePlate(true);
        stand.setShowArms(false);
        stand.setSilent(true);
        stand.setCustomNameVisible(false);
        stand.setYRot(faceYaw(position, player.position()));
        stand.setYHeadRot(stand.getYRot());
        equipSilhouette(stand);
        // If the level refuses the entity, nothing is tracked and no sound plays.
        if (!player.level().addFreshEntity(stand)) {
            return false;
        }
        long now = player.level().getGameTime();
        // Expiry is stored as an absolute game time, which tick compares against overworld time.
        active.put(player.getUUID(), new ActiveObserver(player.getUUID(), stand, now + lifetimeTicks));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.AMBIENT_CAVE.value(), player.getSoundSource(), 0.22f, 0.55f);
        return true;
    }

    /**
     * Returns false when the player had no figure, and then the cooldown is left unchanged.
     */
    private boolean remove(UUID viewerId, long gameTime) {
        ActiveObserver removed = active.remove(viewerId);
        if (removed == null) {
            return false;
        }
        removed.stand().discard();
        naturalCooldowns.put(viewerId, gameTime + NATURAL_COOLDOWN_TICKS);
        return true;
    }

    private void clear() {
        active.values().forEach(apparition -> apparition.stand().discard());
        active.clear();
        naturalCooldowns.clear();
    }

    private static void equipSilhouette(ObserverArmorStand stand) {
        stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.WITHER_SKELETON_SKULL));
        stand.setItemSlot(EquipmentSlot.CHEST, darkLeather(Items.LEATHER_CHESTPLATE));
        stand.setItemSlot(EquipmentSlot.LEGS, darkLeather(Items.LEATHER_LEGGINGS));
        stand.setItemSlot(EquipmentSlot.FEET, darkLeather(Items.LEATHER_BOOTS));
    }

    private static ItemStack darkLeather(Item item) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(0x08090D));
        return stack;
    }

    private static float faceYaw(Vec3 from, Vec3 to) {
        // atan2 gives the angle from +X toward the target, and subtracting 90 converts it to
        // Minecraft yaw, where 0 faces +Z. Example: a target directly toward +Z gives 90 minus 90,
        // so a yaw of 0.
        return (float) (Math.toDegrees(Math.atan2(to.z() - from.z(), to.x() - from.x())) - 90.0D);
    }

    /**
     * seen and unseenTicks are mutable per-figure state that only tick updates.
     */
    private static final class ActiveObserver {
        private final UUID viewerId;
        private final ObserverArmorStand stand;
        private final long expiresAtTick;
        private boolean seen;
        private int unseenTicks;

        private ActiveObserver(UUID viewerId, ObserverArmorStand stand, long expiresAtTick) {
            this.viewerId = viewerId;
            this.stand = stand;
            this.expiresAtTick = expiresAtTick;
        }

        private UUID viewerId() {
            return viewerId;
        }

        private ObserverArmorStand stand() {
            return stand;
        }

        private long expiresAtTick() {
            return expiresAtTick;
        }
    }
}
