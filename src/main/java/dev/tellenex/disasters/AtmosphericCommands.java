/*
 * Registers moderator commands that report atmospheric safety counters and start storm,
 * magnetic_storm or blood_rain events. Each start literal can run bare, with an intensity, or with
 * an intensity and a duration; every form ends in start. start asks the progression service to
 * check the story state and scale the intensity. It then schedules a global event with phased
 * timings on the event manager. The safety subcommand counts event snapshots whose type has a
 * required story arc and reads live counters from the weather and blood-rain services.
 */
package dev.tellenex.disasters;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.tellenex.Tellenex;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventIntensity;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventRequest;
import dev.tellenex.events.EventTimings;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

/** Moderator commands for bounded atmospheric event experiences. */
public final class AtmosphericCommands {
  /**
   * Lower bound for duration_seconds: 15 s is 300 ticks. phasedTimings then gives warning 60,
   * active 180 and recovery 60, so its 20-tick floors never apply to parsed input.
   */
  private static final int MINIMUM_DURATION_SECONDS = 15;
  /**
   * Upper bound of 7200 s (144,000 ticks). Brigadier rejects larger values while parsing, so start
   * never receives them.
   */
  private static final int MAXIMUM_DURATION_SECONDS = 2 * 60 * 60;

  private AtmosphericCommands() {}

  /**
   * Each type passes its own defaults for when the operator omits arguments: storm uses 0.8 for
   * 300 s, magnetic_storm 0.75 for 240 s and blood_rain 0.7 for 240 s.
   */
  public static void register(
      CommandDispatcher<CommandSourceStack> dispatcher,
      EventManager eventManager,
      AtmosphericProgressionService progression,
      AtmosphericWeatherService weather,
      BloodRainService bloodRain) {
    // The moderator check sits on the events literal, so every subcommand below it needs that
    // permission; the shared root literal is registered by other modules too.
    dispatcher.register(
        Commands.literal("tellenex")
            .then(
                Commands.literal("events")
                    .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                    .then(
                        Commands.literal("safety")
                            .executes(context -> safetyStatus(context, eventManager, weather, bloodRain)))
                    .then(
                        Commands.literal("start")
                            .then(eventCommand(eventManager, progression, "storm", 0.8, 300))
                            .then(
                                eventCommand(
                                    eventManager, progression, "magnetic_storm", 0.75, 240))
                            .then(
                                eventCommand(
                                    eventManager, progression, "blood_rain", 0.7, 240)))));
  }

  /**
   * Reports counts only and changes nothing.
   */
  private static int safetyStatus(
      CommandContext<CommandSourceStack> context,
      EventManager events,
      AtmosphericWeatherService weather,
      BloodRainService bloodRain) {
    // A type counts as atmospheric when requiredArc is non-empty: storm maps to "*", the other two
    // to named arcs. Snapshots are not filtered by phase here.
    long atmosphericEvents =
        events.snapshots().stream()
            .filter(event -> !AtmosphericProgressionModel.requiredArc(event.typeId()).isEmpty())
            .count();
    // The argument order must match the placeholders of the translation key.
    context.getSource()
        .sendSuccess(
            () ->
                Component.translatable(
                    "message.tellenex.atmospheric.safety",
                    atmosphericEvents,
                    weather.activeRequests(),
                    bloodRain.pendingChanges(),
                    bloodRain.pendingRollbackEvents(),
                    AtmosphericSafetyModel.BLOOD_RAIN_COLUMNS_PER_TICK,
                    AtmosphericSafetyModel.BLOOD_RAIN_ROLLBACK_BLOCKS_PER_TICK),
            false);
    return 1;
  }

  /**
   * Builds three executable depths under the type literal. duration_seconds is nested inside
   * intensity, so an operator can only set a duration by also giving an intensity.
   */
  private static LiteralArgumentBuilder<CommandSourceStack> eventCommand(
      EventManager manager,
      AtmosphericProgressionService progression,
      String typeId,
      double defaultIntensity,
      int defaultDurationSeconds) {
    return Commands.literal(typeId)
        .executes(
            context ->
                start(
                    context,
                    manager,
                    progression,
                    typeId,
                    defaultIntensity,
                    defaultDurationSeconds))
        .then(
            Commands.argument("intensity", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                .executes(
                    context ->
                        start(
                            context,
                            manager,
                            progression,
                            typeId,
                            DoubleArgumentType.getDouble(context, "intensity"),
                            defaultDurationSeconds))
                .then(
                    Commands.argument(
                            "duration_seconds",
                            IntegerArgumentType.integer(
                                MINIMUM_DURATION_SECONDS, MAXIMUM_DURATION_SECONDS))
                        .executes(
                            context ->
                                start(
                                    context,
                                    manager,
                                    progression,
                                    typeId,
                                    DoubleArgumentType.getDouble(context, "intensity"),
                                    IntegerArgumentType.getInteger(
                                        context, "duration_seconds")))));
  }

  /**
   * Returns 1 on success and 0 on a handled failure, which Brigadier reports as the command
   * result.
   */
  private static int start(
      CommandContext<CommandSourceStack> context,
      EventManager manager,
      AtmosphericProgressionService progression,
      String typeId,
      double intensity,
      int durationSeconds) {
    try {
      // Throws IllegalStateException when the story is missing, paused, on the wrong arc or in
      // signs, or when the same or a conflicting weather event is live. The result is requested ×
      // phase cap × hazard strength: for example, 0.8 during escalation with hazard 1.0 gives
      // 0.52.
      double effectiveIntensity = progression.validateAndAdjust(typeId, intensity);
      // The current overworld game time is the reference tick, and the area is always global.
      UUID eventId =
          manager.schedule(
              new EventRequest(
                  typeId,
                  new EventArea.Global(),
                  new EventIntensity(effectiveIntensity),
                  phasedTimings(durationSeconds)),
              context.getSource().getLevel().getGameTime());
      // Echoes the adjusted intensity, not the requested one. Locale.ROOT keeps the decimal
      // separator a dot, so 0.52 prints as "0.52" on any server locale.
      context.getSource()
          .sendSuccess(
              () ->
                  Component.literal(
                      "Tellenex: "
                          + typeId
                          + " scheduled, intensity="
                          + String.format(Locale.ROOT, "%.2f", effectiveIntensity)
                          + " duration="
                          + durationSeconds
                          + "s id="
                          + eventId),
              false);
      // Logs the source's text name so each scheduled event can be traced to the moderator who
      // started it.
      Tellenex.LOGGER.info(
          "Atmospheric event scheduled by {}: type={} intensity={} duration_seconds={} id={}",
          context.getSource().getTextName(),
          typeId,
          effectiveIntensity,
          durationSeconds,
          eventId);
      return 1;
    } catch (IllegalArgumentException | IllegalStateException exception) {
      // Only these two exception types become chat failures; anything else propagates to
      // Brigadier.
      context.getSource()
          .sendFailure(Component.literal("Tellenex: " + exception.getMessage()));
      return 0;
    }
  }

  /** Keeps onset, peak, and recovery tied to the requested operator duration. */
  static EventTimings phasedTimings(int durationSeconds) {
    // Multiplying by 20L makes the tick arithmetic long rather than int.
    long totalTicks = durationSeconds * 20L;
    // Worked example: 300 s is 6000 ticks, giving warning 1200, recovery 1200 and active 3600,
    // which sum back to 6000. The 20-tick floors only matter for very short totals.
    long warning = Math.max(20L, totalTicks / 5L);
    long recovery = Math.max(20L, totalTicks / 5L);
    long active = Math.max(20L, totalTicks - warning - recovery);
    return new EventTimings(0L, warning, active, recovery);
  }
}
