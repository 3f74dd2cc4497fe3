/*
 * Plays a story cue to one player and tracks a cooldown in game ticks for each player and cue.
 * play first checks the cooldown. It then sends the text in the cue's display mode and sends the
 * sound and particles to that player only. Last, it records when the cue may play again. Cooldowns
 * live only in memory, and clear empties them.
 */
package dev.tellenex.story;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class StoryCueService {
  /**
   * Maps each player and cue pair to the game time at which that cue may play again for that
   * player.
   */
  private final Map<CooldownKey, Long> cooldowns = new HashMap<>();

  public PlayResult play(StoryCueDefinition cue, ServerPlayer player, boolean ignoreCooldown) {
    long gameTime = player.level().getGameTime();
    CooldownKey key = new CooldownKey(player.getUUID(), cue.id());
    // A pair that has never played reads as Long.MIN_VALUE, so its first play is never blocked.
    long availableAt = cooldowns.getOrDefault(key, Long.MIN_VALUE);
    // With a 100-tick cooldown played at tick 1000, the stored value is 1100: a call at 1099
    // returns COOLDOWN and a call at 1100 plays. Ignoring the cooldown still resets it below.
    if (!ignoreCooldown && gameTime < availableAt) {
      return PlayResult.COOLDOWN;
    }

    Component message = Component.translatable(cue.messageKey());
    switch (cue.display()) {
      case CHAT -> player.sendSystemMessage(message);
      case ACTIONBAR -> player.sendSystemMessage(message, true);
      case TITLE -> {
        if (!cue.subtitleKey().isBlank()) {
          // The subtitle goes out before the title, because the title packet is what makes the
          // client show both.
          player.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(cue.subtitleKey())));
        }
        player.connection.send(new ClientboundSetTitleTextPacket(message));
      }
    }

    player.connection.send(new ClientboundSoundPacket(
        BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound(cue.sound())),
        player.getSoundSource(),
        player.getX(),
        player.getY(),
        player.getZ(),
        0.45F,
        pitch(cue.sound()),
        player.getRandom().nextLong()
    ));
    // A count of zero sends no particles. Otherwise they spawn 1.2 blocks above the player's feet,
    // spread 0.8, 0.65 and 0.8 blocks along the three axes.
    if (cue.particleCount() > 0) {
      player.level().sendParticles(
          player,
          particle(cue.particle()),
          false,
          false,
          player.getX(),
          player.getY() + 1.2,
          player.getZ(),
          cue.particleCount(),
          0.8,
          0.65,
          0.8,
          0.03
      );
    }

    cooldowns.put(key, gameTime + cue.cooldownTicks());
    return PlayResult.PLAYED;
  }

  public void clear() {
    cooldowns.clear();
  }

  private static SoundEvent sound(StoryCueDefinition.Sound sound) {
    return switch (sound) {
      case CAVE -> SoundEvents.AMBIENT_CAVE.value();
      case BELL -> SoundEvents.BELL_BLOCK;
      case ENDERMAN -> SoundEvents.ENDERMAN_STARE;
      case SCULK -> SoundEvents.SCULK_CATALYST_BLOOM;
      case UNDERWATER -> SoundEvents.AMBIENT_UNDERWATER_LOOP_ADDITIONS_RARE;
    };
  }

  private static float pitch(StoryCueDefinition.Sound sound) {
    return switch (sound) {
      case CAVE, UNDERWATER -> 0.8F;
      case BELL -> 0.55F;
      case ENDERMAN -> 0.65F;
      case SCULK -> 0.8F;
    };
  }

  private static ParticleOptions particle(StoryCueDefinition.Particle particle) {
    return switch (particle) {
      case ASH -> ParticleTypes.ASH;
      case PORTAL -> ParticleTypes.PORTAL;
      case REVERSE_PORTAL -> ParticleTypes.REVERSE_PORTAL;
      case SNOWFLAKE -> ParticleTypes.SNOWFLAKE;
      case SOUL -> ParticleTypes.SOUL;
      case SPLASH -> ParticleTypes.SPLASH;
      case ENCHANT -> ParticleTypes.ENCHANT;
    };
  }

  public enum PlayResult { PLAYED, COOLDOWN }
  private record CooldownKey(UUID playerId, String cueId) {}
}
