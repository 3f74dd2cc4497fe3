/*
 * Sends repeating meteor omen cues to each eligible overworld player at the end of every server
 * tick: an overlay message, particles high above them and an ambient sound. Each tick, the story
 * arc service must allow manifestations and yield a profile, or all scheduling state is dropped.
 * Next-cue ticks are kept per player UUID and thrown away whenever the profile phase changes, so a
 * new phase draws fresh schedules. registerCallbacks hooks the tick handler and also clears the
 * state when the server stops.
 */
package dev.tellenex.cosmos;

import dev.tellenex.story.StoryArcService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class MeteorOmenService {
  /**
   * Picks a variant from 0 to 2 that is appended to the translation key, so each phase needs three
   * message entries.
   */
  private static final int CUE_VARIANTS = 3;
  private final StoryArcService storyArcs;
  private final RandomSource random = RandomSource.create();
  /**
   * Entries are made lazily for eligible players and are only removed in bulk by clear() or by a
   * phase change.
   */
  private final Map<UUID, Long> nextCueTicks = new HashMap<>();
  /**
   * Holds the phase the current schedules were drawn for. It is null after clear(), so the next
   * profile always triggers a reset.
   */
  private String scheduledPhase;

  public MeteorOmenService(StoryArcService storyArcs) {
    this.storyArcs = storyArcs;
  }

  public void registerCallbacks() {
    ServerTickEvents.END_SERVER_TICK.register(this::tick);
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
  }

  private void tick(MinecraftServer server) {
    long gameTick = server.overworld().getGameTime();
    if (!storyArcs.automaticManifestationsAllowed(gameTick)) {
      clear();
      return;
    }
    var profile = MeteorOmenModel.profile(storyArcs.state()).orElse(null);
    if (profile == null) {
      clear();
      return;
    }
    // When scheduledPhase is null the comparison fails, which also covers the first tick after a
    // clear.
    if (!profile.phase().equals(scheduledPhase)) {
      nextCueTicks.clear();
      scheduledPhase = profile.phase();
    }
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      if (!player.isAlive() || player.isSpectator() || !player.level().dimension().equals(Level.OVERWORLD)) {
        continue;
      }
      // A player seen for the first time is scheduled, not cued. For example, at tick 10,000 in
      // signs, the first cue lands between 12,400 and 14,800.
      long nextTick = nextCueTicks.computeIfAbsent(player.getUUID(), ignored -> scheduleAfter(gameTick, profile));
      if (gameTick < nextTick) {
        continue;
      }
      showCue(player, profile);
      nextCueTicks.put(player.getUUID(), scheduleAfter(gameTick, profile));
    }
  }

  private long scheduleAfter(long gameTick, MeteorOmenModel.Profile profile) {
    // The upper bound of nextInt is exclusive, so the +1 makes the maximum reachable: escalation
    // draws 1,200 to 2,400 inclusive.
    return gameTick + random.nextInt(profile.minimumIntervalTicks(), profile.maximumIntervalTicks() + 1);
  }

  private void showCue(ServerPlayer player, MeteorOmenModel.Profile profile) {
    int variant = random.nextInt(CUE_VARIANTS);
    player.sendOverlayMessage(Component.translatable(
        "message.tellenex.meteor_omen." + profile.phase() + "." + variant)
      .withStyle(ChatFormatting.DARK_PURPLE));
    ServerLevel level = player.level();
    double skyX = player.getX() + random.nextInt(-34, 35);
    // Places the particles 72 blocks above the player, but never higher than 8 below the level's
    // top.
    double skyY = Math.min(level.getMaxY() - 8.0D, player.getY() + 72.0D);
    double skyZ = player.getZ() + random.nextInt(-34, 35);
    level.sendParticles(player, "signs".equals(profile.phase())
        ? ParticleTypes.END_ROD
        : ParticleTypes.ELECTRIC_SPARK,
      true, false, skyX, skyY, skyZ, profile.skyParticleCount(), 0.35D, 0.18D, 0.35D, 0.0D);
    // Passing a null player plays the sound for everyone near the position, including the cued
    // player.
    level.playSound(
      null,
      player.blockPosition(),
      SoundEvents.AMBIENT_CAVE.value(),
      SoundSource.AMBIENT,
      0.42F,
      "signs".equals(profile.phase()) ? 1.45F : 0.72F);
  }

  private void clear() {
    nextCueTicks.clear();
    scheduledPhase = null;
  }
}
