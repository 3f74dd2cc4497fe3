/*
 * Lets players sit in place with /sit, sit on another player by crouching and using them, and be
 * held seated for a set number of ticks through forceSit. Seated players are kept in seatedPlayers
 * with their anchor position and dimension; forced players also get an expiry game tick in
 * forcedSitUntilTicks. On every server tick, tickPlayer either reapplies the sitting pose and zero
 * motion or stands the player up. It stands them up on expiry, death, a dimension change, water or
 * elytra flight, and also on damage or movement unless the sit is forced. standUp clears both
 * maps; it also runs on leave, on player copy and at server stop.
 */
package dev.tellenex.social;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class SitService {

  /**
   * 0.01 squared means the player may drift up to 0.1 blocks from the anchor before standing up.
   */
  private static final double MAXIMUM_ANCHOR_DISTANCE_SQUARED = 0.01D;

  private final Map<UUID, SeatState> seatedPlayers = new LinkedHashMap<>();
  /**
   * Entries are added only together with a seatedPlayers entry, so a forced player is always also
   * tracked as seated.
   */
  private final Map<UUID, Long> forcedSitUntilTicks = new LinkedHashMap<>();

  public void registerCallbacks() {
    CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommand(dispatcher));

    UseEntityCallback.EVENT.register(this::sitOnPlayer);

    ServerTickEvents.END_SERVER_TICK.register(server -> {
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
        tickPlayer(player);
      }
    });
    ServerPlayerEvents.LEAVE.register(this::standUp);
    // The UUID does not change, so standing up the old player object removes the state the new one
    // would inherit; the new player's pose is reset separately.
    ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
      standUp(oldPlayer);
      if (newPlayer.hasPose(Pose.SITTING)) {
        newPlayer.setPose(Pose.STANDING);
      }
    });
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
        standUp(player);
      }
      seatedPlayers.clear();
      forcedSitUntilTicks.clear();
    });
  }

  /**
   * Riding uses vanilla passenger mounting and is not tracked in seatedPlayers; PASS leaves the
   * interaction to other handlers.
   */
  private InteractionResult sitOnPlayer(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hitResult) {
    if (level.isClientSide()
        || hand != InteractionHand.MAIN_HAND
        || !player.isCrouching()
        || !(player instanceof ServerPlayer rider)
        || !(entity instanceof ServerPlayer target)
        || rider == target
        || !rider.isAlive()
        || !target.isAlive()
        || target.isSpectator()
        || target.isPassenger()
        || rider.distanceToSqr(target) > 9.0D) {
      return InteractionResult.PASS;
    }

    // Drops any /sit or forced seat first, so tickPlayer does not hold the rider to an old anchor.
    if (isSitting(rider.getUUID()))
      standUp(rider);
    if (!rider.startRiding(target, true, true))
      return InteractionResult.FAIL;

    rider.sendOverlayMessage(Component.literal("вы сели на игрока.").withStyle(ChatFormatting.GRAY));
    return InteractionResult.SUCCESS_SERVER;
  }

  public boolean isSitting(UUID playerId) {
    return seatedPlayers.containsKey(playerId);
  }

  public boolean forceSit(ServerPlayer player) {
    return forceSit(player, 40);
  }

  /**
   * If the player is already seated, the expiry becomes the later of the current one and now plus
   * durationTicks. For example, with expiry 1100, now 1000 and duration 40, the expiry stays 1100.
   * A plain /sit seat has no entry, so getOrDefault gives 0 and the seat becomes forced until tick
   * 1040.
   */
  public boolean forceSit(ServerPlayer player, int durationTicks) {
    if (durationTicks < 1)
      throw new IllegalArgumentException("durationTicks must be positive");
    if (isSitting(player.getUUID())) {
      forcedSitUntilTicks.put(
          player.getUUID(),
          Math.max(forcedSitUntilTicks.getOrDefault(player.getUUID(), 0L), player.level().getGameTime() + durationTicks));
      return true;
    }
    if (!canSit(player))
      return false;
    seat(player);
    forcedSitUntilTicks.put(player.getUUID(), player.level().getGameTime() + durationTicks);
    return true;
  }

  private void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(Commands.literal("sit").executes(this::toggle));
  }

  private int toggle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
    ServerPlayer player = context.getSource().getPlayerOrException();
    // Checked before the toggle so a forced player cannot stand up by command.
    if (isForced(player)) {
      message(player, "Вы слишком неустойчивы, чтобы сразу встать.");
      return 0;
    }

    if (isSitting(player.getUUID())) {
      standUp(player);
      message(player, "вы встали.");
      return 1;
    }

    if (!canSit(player)) {
      message(player, "Сесть можно только стоя на твёрдой поверхности.");
      return 0;
    }

    seat(player);
    message(player, "вы сели. двиньтесь, прыгните или повторите /sit, чтобы встать.");
    return 1;
  }

  private void seat(ServerPlayer player) {
    player.setDeltaMovement(Vec3.ZERO);
    player.setPose(Pose.SITTING);
    // The dimension is stored as its identifier string because tickPlayer compares it by equals.
    seatedPlayers.put(player.getUUID(), new SeatState(player.position(), player.level().dimension().identifier().toString()));
  }

  private void tickPlayer(ServerPlayer player) {
    SeatState seat = seatedPlayers.get(player.getUUID());
    if (seat == null)
      return;

    long gameTick = player.level().getGameTime();
    Long forcedUntil = forcedSitUntilTicks.get(player.getUUID());
    // A sit forced at tick 1000 for 40 ticks ends at tick 1040; isForced uses > so it also reports
    // false from that tick on.
    if (forcedUntil != null && gameTick >= forcedUntil) {
      forcedSitUntilTicks.remove(player.getUUID());
      standUp(player);
      return;
    }

    // Forced players ignore damage and drift, but death, dimension change, water and elytra flight
    // still end the seat.
    boolean forced = forcedUntil != null;
    boolean changedDimension = !seat.dimensionId().equals(player.level().dimension().identifier().toString());
    boolean moved = player.position().distanceToSqr(seat.position()) > MAXIMUM_ANCHOR_DISTANCE_SQUARED;
    if (!player.isAlive()
        || changedDimension
        || (!forced && (player.hurtTime > 0 || moved))
        || player.isInWater()
        || player.isFallFlying()) {
      standUp(player);
      return;
    }

    // Reapplied every tick so the pose and lack of motion last as long as the seat.
    player.setDeltaMovement(Vec3.ZERO);
    player.setPose(Pose.SITTING);
  }

  private static boolean canSit(ServerPlayer player) {
    return player.onGround()
        && !player.isSpectator()
        && !player.isSleeping()
        && !player.isPassenger()
        && !player.isInWater()
        && !player.isFallFlying();
  }

  private void standUp(ServerPlayer player) {
    forcedSitUntilTicks.remove(player.getUUID());
    // The pose is reset only if this service had seated the player and they are still sitting, so
    // poses set elsewhere are left alone.
    if (seatedPlayers.remove(player.getUUID()) != null && player.hasPose(Pose.SITTING)) {
      player.setPose(Pose.STANDING);
    }
  }

  private boolean isForced(ServerPlayer player) {
    // A missing entry defaults to 0 and counts as not forced.
    return forcedSitUntilTicks.getOrDefault(player.getUUID(), 0L) > player.level().getGameTime();
  }

  private static void message(ServerPlayer player, String text) {
    player.sendOverlayMessage(Component.literal(text).withStyle(ChatFormatting.GRAY));
  }

  private record SeatState(Vec3 position, String dimensionId) {
  }
}
