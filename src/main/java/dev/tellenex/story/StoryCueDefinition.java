/*
 * Describes one story cue: which text to show and where, and which sound and particles go with it.
 * It is built from a JSON object and its bounds are checked. The compact constructor rejects ids,
 * message keys, particle counts and cooldowns outside their ranges, so every instance has passed
 * those checks.
 */
package dev.tellenex.story;

import com.google.gson.JsonObject;

import java.util.Locale;

public record StoryCueDefinition(
    String id,
    String messageKey,
    String subtitleKey,
    Display display,
    Sound sound,
    Particle particle,
    int particleCount,
    int cooldownTicks
) {
  public StoryCueDefinition {
    if (id == null || id.isBlank() || id.length() > 128) {
      throw new IllegalArgumentException("Invalid cue id");
    }
    if (messageKey == null || messageKey.isBlank() || messageKey.length() > 160) {
      throw new IllegalArgumentException("Invalid cue message key");
    }
    // A null subtitle becomes empty, which the cue service treats as having no subtitle.
    subtitleKey = subtitleKey == null ? "" : subtitleKey;
    if (particleCount < 0 || particleCount > 128) {
      throw new IllegalArgumentException("Invalid cue particle count");
    }
    if (cooldownTicks < 0 || cooldownTicks > 12_000) {
      throw new IllegalArgumentException("Invalid cue cooldown");
    }
  }

  /**
   * Optional fields default to 12 particles and a 100-tick cooldown. Enum names are upper-cased
   * with Locale.ROOT, so "title" maps to TITLE, and an unknown name throws from valueOf.
   */
  public static StoryCueDefinition fromJson(String id, JsonObject json) {
    return new StoryCueDefinition(
        id,
        requiredString(json, "message_key"),
        json.has("subtitle_key") ? json.get("subtitle_key").getAsString() : "",
        Display.valueOf(requiredString(json, "display").toUpperCase(Locale.ROOT)),
        Sound.valueOf(requiredString(json, "sound").toUpperCase(Locale.ROOT)),
        Particle.valueOf(requiredString(json, "particle").toUpperCase(Locale.ROOT)),
        json.has("particle_count") ? json.get("particle_count").getAsInt() : 12,
        json.has("cooldown_ticks") ? json.get("cooldown_ticks").getAsInt() : 100
    );
  }

  private static String requiredString(JsonObject json, String name) {
    if (!json.has(name)) {
      throw new IllegalArgumentException("Missing " + name);
    }
    return json.get(name).getAsString();
  }

  public enum Display { CHAT, ACTIONBAR, TITLE }
  public enum Sound { CAVE, BELL, ENDERMAN, SCULK, UNDERWATER }
  public enum Particle { ASH, PORTAL, REVERSE_PORTAL, SNOWFLAKE, SOUL, SPLASH, ENCHANT }
}
