/*
 * Builds the moderator-only /tellenex command tree and turns each command into a call on a service
 * fetched from the runtime registry when the command runs. register builds every branch once,
 * fixing argument bounds from constants and config values, and Brigadier then calls the executors
 * with parsed arguments. Each executor calls one service, replies to the source, and writes an
 * audit log line only when something actually changed. An IllegalArgumentException or
 * IllegalStateException from a service becomes a failure reply with result 0. Event starts turn a
 * duration in seconds into warning, active and recovery phases in ticks, scheduled on the
 * overworld's game time.
 */
package dev.tellenex.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.tellenex.Tellenex;
import dev.tellenex.climate.BlizzardEventDefinition;
import dev.tellenex.climate.ColdWaveEventDefinition;
import dev.tellenex.climate.HeatWaveEventDefinition;
import dev.tellenex.climate.PlayerClimateStateService;
import dev.tellenex.climate.WorldTemperatureService;
import dev.tellenex.core.ServiceRegistry;
import dev.tellenex.core.TellenexConfig;
import dev.tellenex.cosmos.EclipseEventDefinition;
import dev.tellenex.cosmos.EndlessNightEventDefinition;
import dev.tellenex.cosmos.EndlessNightService;
import dev.tellenex.cosmos.MeteorShowerEventDefinition;
import dev.tellenex.disasters.EarthquakeEventDefinition;
import dev.tellenex.disasters.EarthquakeService;
import dev.tellenex.disasters.FloodEventDefinition;
import dev.tellenex.disasters.FloodModel;
import dev.tellenex.disasters.FloodService;
import dev.tellenex.disasters.SandstormEventDefinition;
import dev.tellenex.disease.DiseaseOutbreakEventDefinition;
import dev.tellenex.disease.DiseaseOutbreakService;
import dev.tellenex.disease.DiseaseType;
import dev.tellenex.events.EventArea;
import dev.tellenex.events.EventIntensity;
import dev.tellenex.events.EventManager;
import dev.tellenex.events.EventRequest;
import dev.tellenex.events.EventSnapshot;
import dev.tellenex.events.EventTimings;
import dev.tellenex.events.StopMode;
import dev.tellenex.events.TestEventDefinition;
import dev.tellenex.story.StoryArcModel;
import dev.tellenex.story.StoryArcService;
import dev.tellenex.story.StoryArcState;
import dev.tellenex.world.OceanBoundaryService;
import dev.tellenex.world.RemoteIslandType;
import dev.tellenex.world.SeasonProgressService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

/**
 * Moderator commands under /tellenex that start and stop events, steer the story arc and change
 * world, climate and disease state. Services are looked up on each run, so the current runtime's
 * instances decide.
 */
public final class AdminCommands {
    /**
     * Lower bound for the duration argument, in seconds.
     */
    private static final int MINIMUM_DURATION_SECONDS = 15;
    /**
     * Upper bound of two hours, which is 7200 seconds.
     */
    private static final int MAXIMUM_DURATION_SECONDS = 2 * 60 * 60;

    /**
     * Holds only static members, so no instance is ever created.
     */
    private AdminCommands() {
    }

    /**
     * Argument bounds taken from config here are fixed for the life of the tree. Values read
     * inside executor lambdas, such as the meteor defaults and the story arc's normal temperature,
     * are read from the captured config sections each time a command runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The config is read once here: the meteor shower's argument bounds come from it.
        TellenexConfig config = services().require(TellenexConfig.class);
        // The moderator check sits on each subcommand literal, not on the shared root, because
        // other modules register the same root.
        dispatcher.register(Commands.literal("tellenex")
                .then(eventsNode(config.cosmos()))
                .then(storyNode(config.climate()))
                .then(worldNode())
                .then(climateNode())
                .then(diseaseNode()));
    }

    /**
     * Used as the requires predicate on every subcommand literal. Brigadier hides a node from a
     * source that fails it and refuses to run it for that source.
     */
    private static boolean moderator(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR);
    }

    /**
     * Each start child is a literal named by its event definition's id. The four builder helpers
     * differ only in how they turn their arguments into an intensity. Stopping needs an explicit
     * keep or rollback literal after the id, so there is no default stop mode.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> eventsNode(TellenexConfig.Cosmos cosmos) {
        return Commands.literal("events").requires(AdminCommands::moderator)
                .then(Commands.literal("start")
                        .then(intensityEvent(TestEventDefinition.ID))
                        .then(temperatureEvent(ColdWaveEventDefinition.ID, ColdWaveEventDefinition.MINIMUM_TARGET_CELSIUS,
                                ColdWaveEventDefinition.MAXIMUM_TARGET_CELSIUS, ColdWaveEventDefinition::intensityForTargetTemperature))
                        .then(temperatureEvent(HeatWaveEventDefinition.ID, HeatWaveEventDefinition.MINIMUM_TARGET_CELSIUS,
                                HeatWaveEventDefinition.MAXIMUM_TARGET_CELSIUS, HeatWaveEventDefinition::intensityForTargetTemperature))
                        .then(temperatureEvent(BlizzardEventDefinition.ID, BlizzardEventDefinition.MINIMUM_TARGET_CELSIUS,
                                BlizzardEventDefinition.MAXIMUM_TARGET_CELSIUS, BlizzardEventDefinition::intensityForTargetTemperature))
                        .then(intensityEvent(SandstormEventDefinition.ID))
                        .then(floodEvent())
                        .then(intensityEvent(EarthquakeEventDefinition.ID))
                        .then(meteorShowerEvent(cosmos))
                        .then(intensityEvent(EclipseEventDefinition.ID))
                        .then(intensityEvent(EndlessNightEventDefinition.ID))
                        .then(intensityEvent(DiseaseOutbreakEventDefinition.ID)))
                .then(Commands.literal("list").executes(AdminCommands::listEvents))
                .then(Commands.literal("status").then(eventId().executes(AdminCommands::eventStatus)))
                .then(Commands.literal("stop").then(eventId()
                        .then(Commands.literal("keep").executes(context -> stopEvent(context, StopMode.KEEP_CHANGES)))
                        .then(Commands.literal("rollback").executes(context -> stopEvent(context, StopMode.ROLLBACK)))));
    }

    /**
     * Both arguments are required: intensity from 0 to 1, then the duration in seconds.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> intensityEvent(String typeId) {
        // The intensity goes to startEvent as a supplier, so it is read inside startEvent's try
        // block. Brigadier has already rejected values outside 0 to 1 before the executor runs.
        return Commands.literal(typeId)
                .then(Commands.argument("intensity", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                        .then(duration().executes(context -> startEvent(context, typeId,
                                () -> DoubleArgumentType.getDouble(context, "intensity"),
                                IntegerArgumentType.getInteger(context, "duration_seconds")))));
    }

    /**
     * The target temperature is bounded by the definition's own range and mapped to intensity by
     * its intensityForTargetTemperature.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> temperatureEvent(
            String typeId, double minimumCelsius, double maximumCelsius, DoubleUnaryOperator intensityForTarget) {
        // The mapping from Celsius to intensity runs through the supplier inside startEvent's try.
        // An IllegalArgumentException or IllegalStateException it throws is therefore reported as
        // a failure instead of escaping the command. Only the derived intensity reaches the event
        // request; the chosen temperature itself is not passed on.
        return Commands.literal(typeId)
                .then(Commands.argument("target_celsius", DoubleArgumentType.doubleArg(minimumCelsius, maximumCelsius))
                        .then(duration().executes(context -> startEvent(context, typeId,
                                () -> intensityForTarget.applyAsDouble(DoubleArgumentType.getDouble(context, "target_celsius")),
                                IntegerArgumentType.getInteger(context, "duration_seconds")))));
    }

    /**
     * The rise in blocks is converted to an intensity by FloodModel.intensityForRiseBlocks. The
     * request, the reply and the audit line carry only that intensity, not the rise.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> floodEvent() {
        return Commands.literal(FloodEventDefinition.ID)
                .then(Commands.argument("rise_blocks", IntegerArgumentType.integer(FloodModel.MINIMUM_RISE_BLOCKS, FloodModel.MAXIMUM_RISE_BLOCKS))
                        .then(duration().executes(context -> startEvent(context, FloodEventDefinition.ID,
                                () -> FloodModel.intensityForRiseBlocks(IntegerArgumentType.getInteger(context, "rise_blocks")),
                                IntegerArgumentType.getInteger(context, "duration_seconds")))));
    }

    /**
     * No arguments uses the cosmos config's default intensity and duration, intensity alone keeps
     * the default duration, and the duration is bounded by the config's minimum and maximum.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> meteorShowerEvent(TellenexConfig.Cosmos cosmos) {
        // Kept in a local so all three executors and the literal share one id.
        String typeId = MeteorShowerEventDefinition.ID;
        // Three executable depths: bare id, id plus intensity, and id plus intensity plus
        // duration. The duration bounds here come from the cosmos config, not from the 15 to 7200
        // second range duration() uses. All three still go through startEvent and phasedTimings.
        return Commands.literal(typeId)
                .executes(context -> startEvent(context, typeId, cosmos::defaultMeteorIntensity, cosmos.defaultMeteorDurationSeconds()))
                .then(Commands.argument("intensity", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                        .executes(context -> startEvent(context, typeId,
                                () -> DoubleArgumentType.getDouble(context, "intensity"), cosmos.defaultMeteorDurationSeconds()))
                        .then(Commands.argument("duration_seconds", IntegerArgumentType.integer(
                                        cosmos.minimumMeteorDurationSeconds(), cosmos.maximumMeteorDurationSeconds()))
                                .executes(context -> startEvent(context, typeId,
                                        () -> DoubleArgumentType.getDouble(context, "intensity"),
                                        IntegerArgumentType.getInteger(context, "duration_seconds")))));
    }

    /**
     * Returns a fresh builder on each call because each event literal needs its own argument node
     * with its own executor. The range of 15 to 7200 seconds becomes 300 to 144000 ticks in
     * phasedTimings.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> duration() {
        return Commands.argument("duration_seconds", IntegerArgumentType.integer(MINIMUM_DURATION_SECONDS, MAXIMUM_DURATION_SECONDS));
    }

    /**
     * Suggests the ids of the events running when the suggestion is asked for.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> eventId() {
        // StringArgumentType.word accepts letters, digits and hyphens, so a UUID in its usual text
        // form parses as one word. The suggestions query EventManager each time, so a finished
        // event stops being offered.
        return Commands.argument("event_id", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        services().require(EventManager.class).snapshots().stream().map(event -> event.instanceId().toString()), builder));
    }

    /**
     * Schedules a global-area event at the current overworld tick and replies with the new
     * instance id. A success is broadcast to operators and audited, and returns 1.
     */
    private static int startEvent(CommandContext<CommandSourceStack> context, String typeId, DoubleSupplier intensity, int durationSeconds) {
        try {
            // Evaluated before the service lookup and scheduling, so a failing intensity mapping
            // leaves no event scheduled and writes no audit line.
            double value = intensity.getAsDouble();
            // schedule returns the UUID of the new instance; the reply and the audit line both
            // carry it so the event can later be stopped.
            UUID eventId = services().require(EventManager.class).schedule(
                    new EventRequest(typeId, new EventArea.Global(), new EventIntensity(value), phasedTimings(durationSeconds)),
                    gameTime(context));
            context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.event.started",
                    typeId, format(value), durationSeconds, eventId.toString()), true);
            // Written only after schedule has returned, so a failed start leaves no audit line.
            audit(context, "event_start", "type=" + typeId + " intensity=" + format(value)
                    + " duration_seconds=" + durationSeconds + " id=" + eventId);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * One line per running event; the result is the number of events.
     */
    private static int listEvents(CommandContext<CommandSourceStack> context) {
        // Fetched once, so the header count and the lines that follow describe the same list even
        // if events change meanwhile.
        List<EventSnapshot> events = services().require(EventManager.class).snapshots();
        context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.event.list", events.size()), false);
        // Each event is a separate message, sent only to the caller and not broadcast.
        events.forEach(event -> context.getSource().sendSuccess(() -> eventLine(event), false));
        // Returns 0 when no event is running, which is the command's result value.
        return events.size();
    }

    /**
     * Flood, earthquake, endless night and disease outbreak add their own counters once their
     * service has any for the event.
     */
    private static int eventStatus(CommandContext<CommandSourceStack> context) {
        // A malformed id yields an empty Optional, so the lookup below is skipped and the
        // unknown-event reply follows.
        Optional<UUID> eventId = parseEventId(context);
        // Searches the snapshot list linearly for the first snapshot with a matching instance id.
        Optional<EventSnapshot> found = eventId.flatMap(id -> services().require(EventManager.class).snapshots().stream()
                .filter(event -> event.instanceId().equals(id)).findFirst());
        if (found.isEmpty()) {
            return unknownEvent(context);
        }
        EventSnapshot event = found.get();
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> eventLine(event), false);
        UUID id = event.instanceId();
        // Java requires compile-time constant case labels in a string switch, so each ID used here
        // is a constant string. The extra line appears only when that service's status Optional is
        // present.
        switch (event.typeId()) {
            case FloodEventDefinition.ID -> services().require(FloodService.class).status(id).ifPresent(status ->
                    source.sendSuccess(() -> Component.translatable("message.tellenex.admin.event.status.flood",
                            status.columnsVisited(), status.changedColumns(), status.placedBlocks(), status.maximumFilledLayer()), false));
            case EarthquakeEventDefinition.ID -> services().require(EarthquakeService.class).status(id).ifPresent(status ->
                    source.sendSuccess(() -> Component.translatable("message.tellenex.admin.event.status.earthquake",
                            status.waves(), status.attemptedCracks(), status.successfulCracks(), status.surfaceCracks(),
                            status.undergroundCracks(), status.carvedBlocks()), false));
            case EndlessNightEventDefinition.ID -> services().require(EndlessNightService.class).status(id).ifPresent(status ->
                    source.sendSuccess(() -> Component.translatable("message.tellenex.admin.event.status.endless_night",
                            status.nightHeld(), status.lockedDayTime(), status.spawnedMobs()), false));
            case DiseaseOutbreakEventDefinition.ID -> services().require(DiseaseOutbreakService.class).status(id).ifPresent(status ->
                    source.sendSuccess(() -> Component.translatable("message.tellenex.admin.event.status.disease_outbreak",
                            status.initialPlayerInfections(), status.initialMobInfections(), status.transmittedInfections(),
                            status.infectedPlayers(), status.infectedMobs(), status.immunePlayers()), false));
            // Other event types show only the common entry line.
            default -> {
            }
        }
        // Returns 1 whenever the event was found, even if no extra counters were shown.
        return 1;
    }

    /**
     * Stops the event through EventManager with the given mode at the current overworld tick. The
     * reply and audit line describe the snapshot stop returns.
     */
    private static int stopEvent(CommandContext<CommandSourceStack> context, StopMode mode) {
        Optional<UUID> eventId = parseEventId(context);
        // An empty result, whether from a malformed id or from stop itself, is reported exactly
        // like an unknown id.
        Optional<EventSnapshot> stopped = eventId.flatMap(id -> services().require(EventManager.class).stop(id, mode, gameTime(context)));
        if (stopped.isEmpty()) {
            return unknownEvent(context);
        }
        EventSnapshot event = stopped.get();
        // This is the enum name, not the literal typed. For example, KEEP_CHANGES appears as
        // keep_changes in the reply and the audit line, although the command literal was keep.
        String modeName = mode.name().toLowerCase(Locale.ROOT);
        context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.event.stopped",
                event.typeId(), event.instanceId().toString(), modeName), true);
        audit(context, "event_stop", "type=" + event.typeId() + " id=" + event.instanceId() + " mode=" + modeName);
        return 1;
    }

    /**
     * Shared by list and status. The phase name is lower-cased, the intensity is formatted with
     * two decimals, and phaseEndsAtTick is shown as a raw game tick.
     */
    private static Component eventLine(EventSnapshot event) {
        return Component.translatable("message.tellenex.admin.event.entry", event.instanceId().toString(), event.typeId(),
                event.phase().name().toLowerCase(Locale.ROOT), format(event.intensity().value()), event.phaseEndsAtTick());
    }

    /**
     * A malformed id is reported like an unknown one.
     */
    private static Optional<UUID> parseEventId(CommandContext<CommandSourceStack> context) {
        // UUID.fromString throws IllegalArgumentException for text not in UUID form, and that is
        // caught below.
        try {
            return Optional.of(UUID.fromString(StringArgumentType.getString(context, "event_id")));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Echoes the raw argument text so the caller sees exactly what failed to match. The result is
     * 0.
     */
    private static int unknownEvent(CommandContext<CommandSourceStack> context) {
        context.getSource().sendFailure(Component.translatable("message.tellenex.admin.event.unknown",
                StringArgumentType.getString(context, "event_id")));
        return 0;
    }

    /**
     * Warning and recovery each take a fifth of the duration and active the rest; each phase lasts
     * at least 20 ticks. Example: 300 s is 6000 ticks, split 1200, 3600 and 1200.
     */
    private static EventTimings phasedTimings(int durationSeconds) {
        // Multiplying by a long literal makes the product a long. Example: the 15 second minimum
        // gives 300 ticks, split 60, 180 and 60.
        long totalTicks = durationSeconds * 20L;
        // Integer division floors. Example: 301 s is 6020 ticks, so warning is 1204 ticks. The
        // 20-tick floor only applies when the total is under 100 ticks, which only the
        // config-bounded meteor duration could allow.
        long warning = Math.max(20L, totalTicks / 5L);
        long recovery = Math.max(20L, totalTicks / 5L);
        // Because of the floors, a very short duration yields phases longer than requested.
        // Example: 1 s is 20 ticks; warning and recovery are raised from 4 to 20, active from
        // minus 20 to 20, for 60 ticks in total.
        long active = Math.max(20L, totalTicks - warning - recovery);
        return new EventTimings(0L, warning, active, recovery);
    }

    /**
     * Merges into the story literal StoryCommands registers; the same moderator check is set on
     * it here.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> storyNode(TellenexConfig.Climate climate) {
        // Each arc subcommand except finish and status passes a lambda to changeArc. The lambda
        // calls one StoryArcService method with the current overworld tick, and changeArc handles
        // the reply, the audit line and failures.
        return Commands.literal("story").requires(AdminCommands::moderator)
                .then(Commands.literal("arc")
                        .then(Commands.literal("start")
                                .then(Commands.argument("arc", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(StoryArcModel.arcIds().stream(), builder))
                                        // Without a temperature the arc starts at the climate config's normal temperature.
                                        .executes(context -> startArc(context, climate.normalEnvironmentCelsius()))
                                        .then(Commands.argument("temperature_celsius", DoubleArgumentType.doubleArg(
                                                        StoryArcModel.MINIMUM_TEMPERATURE_CELSIUS, StoryArcModel.MAXIMUM_TEMPERATURE_CELSIUS))
                                                .executes(context -> startArc(context, DoubleArgumentType.getDouble(context, "temperature_celsius"))))))
                        .then(Commands.literal("advance").executes(context -> changeArc(context, "arc_advance", "",
                                arcs -> arcs.advancePhase(gameTime(context)))))
                        .then(Commands.literal("phase")
                                .then(Commands.argument("phase", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(StoryArcModel.phaseIds().stream(), builder))
                                        .executes(context -> changeArc(context, "arc_phase", "",
                                                arcs -> arcs.setPhase(StringArgumentType.getString(context, "phase"), gameTime(context))))))
                        .then(Commands.literal("temperature")
                                .then(Commands.argument("temperature_celsius", DoubleArgumentType.doubleArg(
                                                StoryArcModel.MINIMUM_TEMPERATURE_CELSIUS, StoryArcModel.MAXIMUM_TEMPERATURE_CELSIUS))
                                        .executes(context -> changeArc(context, "arc_temperature",
                                                "temperature=" + format(DoubleArgumentType.getDouble(context, "temperature_celsius")),
                                                arcs -> arcs.setTemperature(DoubleArgumentType.getDouble(context, "temperature_celsius"), gameTime(context))))))
                        .then(Commands.literal("hazard")
                                .then(Commands.argument("hazard_strength", DoubleArgumentType.doubleArg(
                                                StoryArcModel.MINIMUM_HAZARD_STRENGTH, StoryArcModel.MAXIMUM_HAZARD_STRENGTH))
                                        .executes(context -> changeArc(context, "arc_hazard",
                                                "hazard_strength=" + format(DoubleArgumentType.getDouble(context, "hazard_strength")),
                                                arcs -> arcs.setHazardStrength(DoubleArgumentType.getDouble(context, "hazard_strength"), gameTime(context))))))
                        .then(Commands.literal("pause").executes(context -> changeArc(context, "arc_pause", "",
                                arcs -> arcs.togglePaused(gameTime(context)))))
                        .then(Commands.literal("manifest").executes(context -> changeArc(context, "arc_manifest", "",
                                arcs -> arcs.manifest(gameTime(context)))))
                        .then(Commands.literal("finish").executes(AdminCommands::finishArc))
                        .then(Commands.literal("status").executes(AdminCommands::arcStatus)));
    }

    /**
     * The arc id is read here, and the temperature comes from the caller: either the bounded
     * argument or the climate config's normal temperature. The service decides whether the id is
     * valid.
     */
    private static int startArc(CommandContext<CommandSourceStack> context, double temperatureCelsius) {
        String arcId = StringArgumentType.getString(context, "arc");
        return changeArc(context, "arc_start", "temperature=" + format(temperatureCelsius),
                arcs -> arcs.start(arcId, gameTime(context), temperatureCelsius));
    }

    /**
     * Every arc change replies with the resulting state. A refusal from the service (unknown id,
     * no active arc, another arc active, value out of range) becomes a failure and writes no
     * audit line.
     */
    private static int changeArc(CommandContext<CommandSourceStack> context, String action, String details,
                                 Function<StoryArcService, StoryArcState> change) {
        try {
            // The service is fetched and changed in one step, inside the try, so a refusal never
            // reaches the reply or the audit code.
            StoryArcState state = change.apply(services().require(StoryArcService.class));
            // The tick is read again when the reply is rendered and passed to arcLine, which uses
            // it to compute the manifested value.
            context.getSource().sendSuccess(() -> arcLine("message.tellenex.admin.arc.updated", state, gameTime(context)), true);
            // A non-empty details string is followed by a space. Example: a temperature change
            // writes "temperature=12.50 arc=<id> phase=<id>", while advance writes only the arc
            // and phase part.
            audit(context, action, (details.isEmpty() ? "" : details + " ") + "arc=" + state.arcId() + " phase=" + state.phaseId());
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * finish takes no tick. The reply and audit line describe the state it returns for the arc
     * that just ended.
     */
    private static int finishArc(CommandContext<CommandSourceStack> context) {
        try {
            StoryArcState finished = services().require(StoryArcService.class).finish();
            context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.arc.finished",
                    finished.arcId(), finished.phaseId()), true);
            audit(context, "arc_finish", "arc=" + finished.arcId() + " phase=" + finished.phaseId());
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * With no active arc the reply is a normal message rather than a failure, but the result is 0
     * so command chains can branch on it.
     */
    private static int arcStatus(CommandContext<CommandSourceStack> context) {
        Optional<StoryArcState> state = services().require(StoryArcService.class).state();
        if (state.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.arc.none"), false);
            return 0;
        }
        context.getSource().sendSuccess(() -> arcLine("message.tellenex.admin.arc.status", state.get(), gameTime(context)), false);
        return 1;
    }

    /**
     * Temperature and hazard strength are formatted with two decimals, paused is shown as a raw
     * boolean, and manifestedAt is evaluated at the given tick.
     */
    private static Component arcLine(String key, StoryArcState state, long gameTick) {
        return Component.translatable(key, state.arcId(), state.phaseId(), format(state.temperatureCelsius()),
                format(state.hazardStrength()), state.paused(), state.manifestedAt(gameTick));
    }

    /**
     * The lock literal passes unlocked=false and the unlock literal passes true. The ocean
     * corridor, attune and reveal branches all check the island id through parseIsland before
     * calling the service.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> worldNode() {
        return Commands.literal("world").requires(AdminCommands::moderator)
                .then(Commands.literal("nether")
                        .then(Commands.literal("lock").executes(context -> setNether(context, false)))
                        .then(Commands.literal("unlock").executes(context -> setNether(context, true))))
                .then(Commands.literal("end")
                        .then(Commands.literal("lock").executes(context -> setEnd(context, false)))
                        .then(Commands.literal("unlock").executes(context -> setEnd(context, true))))
                .then(Commands.literal("ocean")
                        .then(Commands.literal("danger")
                                .executes(AdminCommands::showDanger)
                                .then(Commands.argument("strength", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                                        .executes(AdminCommands::setDanger)))
                        .then(Commands.literal("corridor")
                                .then(Commands.literal("create").then(island().executes(context -> islandChange(context, "corridor_create",
                                        OceanBoundaryService::createCorridor))))
                                .then(Commands.literal("enable").then(island().executes(context -> islandChange(context, "corridor_enable",
                                        OceanBoundaryService::enableCorridor))))
                                .then(Commands.literal("disable").then(island().executes(context -> islandChange(context, "corridor_disable",
                                        OceanBoundaryService::disableCorridor))))
                                .then(Commands.literal("list").executes(AdminCommands::listCorridors)))
                        .then(Commands.literal("attune")
                                .then(island().executes(context -> islandChange(context, "sea_attune", OceanBoundaryService::attuneSea))))
                        .then(Commands.literal("attunements").executes(AdminCommands::listAttunements))
                        .then(Commands.literal("reveal")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(island().executes(AdminCommands::revealIsland))))
                        .then(Commands.literal("discovered")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(AdminCommands::listDiscovered))));
    }

    /**
     * The service returns whether the stored state changed, and lockReply uses that to decide
     * between broadcasting with an audit line and a quiet unchanged reply.
     */
    private static int setNether(CommandContext<CommandSourceStack> context, boolean unlocked) {
        try {
            boolean changed = services().require(SeasonProgressService.class).setNetherUnlocked(unlocked);
            return lockReply(context, "nether", unlocked, changed);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * Same flow as setNether, for the End flag.
     */
    private static int setEnd(CommandContext<CommandSourceStack> context, boolean unlocked) {
        try {
            boolean changed = services().require(SeasonProgressService.class).setEndUnlocked(unlocked);
            return lockReply(context, "end", unlocked, changed);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * An unchanged state replies without broadcast and without an audit line; the result is 0.
     */
    private static int lockReply(CommandContext<CommandSourceStack> context, String dimension, boolean unlocked, boolean changed) {
        // Example: dimension end with unlocked false builds
        // message.tellenex.admin.world.end.locked.
        String key = "message.tellenex.admin.world." + dimension + (unlocked ? ".unlocked" : ".locked");
        if (!changed) {
            // The same translation key is wrapped inside the unchanged message, so the caller
            // still sees which state was requested.
            context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.unchanged", Component.translatable(key)), false);
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.translatable(key), true);
        // The action name is built from the same parts. Example: nether and true give
        // nether_unlock.
        audit(context, dimension + (unlocked ? "_unlock" : "_lock"), "unlocked=" + unlocked);
        return 1;
    }

    /**
     * Read-only, so nothing is broadcast or audited.
     */
    private static int showDanger(CommandContext<CommandSourceStack> context) {
        try {
            double strength = services().require(OceanBoundaryService.class).dangerStrength();
            context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.world.danger", format(strength)), false);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * The strength is read outside the try because Brigadier has already limited it to 0 to 1.
     * Only the service call can fail here.
     */
    private static int setDanger(CommandContext<CommandSourceStack> context) {
        double strength = DoubleArgumentType.getDouble(context, "strength");
        try {
            boolean changed = services().require(OceanBoundaryService.class).setDangerStrength(strength);
            Component reply = Component.translatable("message.tellenex.admin.world.danger_set", format(strength));
            return changeReply(context, reply, changed, "sea_danger", "strength=" + format(strength));
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * Each corridor and attune command passes a service method reference that returns whether the
     * call changed anything. The action string serves as both the audit action name and the
     * translation key suffix; for example, corridor_enable replies with
     * message.tellenex.admin.world.corridor_enable.
     */
    private static int islandChange(CommandContext<CommandSourceStack> context, String action,
                                    BiPredicate<OceanBoundaryService, RemoteIslandType> change) {
        // An unknown island id fails here, before the service is looked up or called.
        Optional<RemoteIslandType> island = parseIsland(context);
        if (island.isEmpty()) {
            return unknownIsland(context);
        }
        try {
            boolean changed = change.test(services().require(OceanBoundaryService.class), island.get());
            Component reply = Component.translatable("message.tellenex.admin.world." + action, island.get().id());
            return changeReply(context, reply, changed, action, "island=" + island.get().id());
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * EntityArgument.getPlayer can throw CommandSyntaxException, which is declared so the
     * dispatcher reports it as a command error. The player is resolved before the island id is
     * checked.
     */
    private static int revealIsland(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        Optional<RemoteIslandType> island = parseIsland(context);
        if (island.isEmpty()) {
            return unknownIsland(context);
        }
        try {
            // Discovery is keyed by the player's UUID. The player's plain text name appears only
            // in the reply and the audit line.
            boolean changed = services().require(OceanBoundaryService.class).revealIsland(player.getUUID(), island.get());
            Component reply = Component.translatable("message.tellenex.admin.world.island_reveal", island.get().id(), player.getPlainTextName());
            return changeReply(context, reply, changed, "island_reveal", "island=" + island.get().id() + " player=" + player.getPlainTextName());
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * Both lists are read from one service instance. The result is the number of created
     * corridors; the enabled count is shown but not returned.
     */
    private static int listCorridors(CommandContext<CommandSourceStack> context) {
        try {
            OceanBoundaryService ocean = services().require(OceanBoundaryService.class);
            List<String> created = ocean.createdCorridorIds();
            List<String> enabled = ocean.enabledCorridorIds();
            context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.world.corridors",
                    joined(created), joined(enabled)), false);
            // Example: three created corridors, one of them enabled, return 3.
            return created.size();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * The result is the number of attuned sea ids; with none, the reply shows "-" and the result
     * is 0.
     */
    private static int listAttunements(CommandContext<CommandSourceStack> context) {
        try {
            List<String> attuned = services().require(OceanBoundaryService.class).seaAttunementIds();
            context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.world.attunements", joined(attuned)), false);
            return attuned.size();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * The result is the number of islands this player has discovered; it can be 0 without counting
     * as a failure.
     */
    private static int listDiscovered(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        try {
            List<String> islands = services().require(OceanBoundaryService.class).discoveredIslandIds(player.getUUID());
            context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.world.discovered",
                    player.getPlainTextName(), joined(islands)), false);
            return islands.size();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return failed(context, exception);
        }
    }

    /**
     * Suggests every island id; matching ignores case and hyphens (RemoteIslandType.byId).
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> island() {
        // The suggestions list every enum constant's id whatever its current state, so the service
        // decides whether an operation fits.
        return Commands.argument("island", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        Arrays.stream(RemoteIslandType.values()).map(RemoteIslandType::id), builder));
    }

    /**
     * Returns empty for an id that matches no RemoteIslandType, and each caller then replies
     * through unknownIsland.
     */
    private static Optional<RemoteIslandType> parseIsland(CommandContext<CommandSourceStack> context) {
        return RemoteIslandType.byId(StringArgumentType.getString(context, "island"));
    }

    /**
     * Echoes the raw island text and returns 0.
     */
    private static int unknownIsland(CommandContext<CommandSourceStack> context) {
        context.getSource().sendFailure(Component.translatable("message.tellenex.admin.world.unknown_island",
                StringArgumentType.getString(context, "island")));
        return 0;
    }

    /**
     * Both reset branches share resetClimate and differ only in the label and the
     * PlayerClimateStateService method passed to it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> climateNode() {
        return Commands.literal("climate").requires(AdminCommands::moderator)
                .then(Commands.literal("status").executes(AdminCommands::climateStatus))
                .then(Commands.literal("reset")
                        .then(Commands.literal("wetness").then(Commands.argument("targets", EntityArgument.players())
                                .executes(context -> resetClimate(context, "wetness", PlayerClimateStateService::resetWetness))))
                        .then(Commands.literal("heat").then(Commands.argument("targets", EntityArgument.players())
                                .executes(context -> resetClimate(context, "heat", PlayerClimateStateService::resetHeatExposure)))));
    }

    /**
     * Shows the global temperature next to the global modifier, both in Celsius with two decimals.
     * It is read-only, so nothing is broadcast or audited.
     */
    private static int climateStatus(CommandContext<CommandSourceStack> context) {
        WorldTemperatureService temperature = services().require(WorldTemperatureService.class);
        double global = temperature.globalTemperatureCelsius();
        double modifier = temperature.globalModifierCelsius();
        context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.climate.status",
                format(global), format(modifier)), false);
        return 1;
    }

    /**
     * The reset methods report no changed flag, so every run is broadcast and audited, even when a
     * target had nothing to reset. The result is the number of selected players.
     */
    private static int resetClimate(CommandContext<CommandSourceStack> context, String what,
                                     BiConsumer<PlayerClimateStateService, UUID> reset) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        PlayerClimateStateService climate = services().require(PlayerClimateStateService.class);
        for (ServerPlayer target : targets) {
            // Each target is reset by UUID through the one service instance fetched before the
            // loop.
            reset.accept(climate, target.getUUID());
        }
        context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.climate.reset_" + what,
                targets.size()), true);
        // Example: what=heat writes the action climate_reset_heat, and the target names are sorted
        // and comma-joined.
        audit(context, "climate_reset_" + what, "targets=" + targetNames(targets));
        return targets.size();
    }

    /**
     * Builds give as "give <targets> <type> <severity>", with one type literal per DiseaseType
     * constant under a single shared targets node.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> diseaseNode() {
        LiteralArgumentBuilder<CommandSourceStack> give = Commands.literal("give");
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> targets = Commands.argument("targets", EntityArgument.players());
        // One literal per disease type, named by its lower-case enum name.
        for (DiseaseType type : DiseaseType.values()) {
            // The loop variable is effectively final on each pass, so each executor captures its
            // own type. Severity is bounded to 0 to 1 before giveDisease runs.
            targets.then(Commands.literal(type.name().toLowerCase(Locale.ROOT))
                    .then(Commands.argument("severity", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                            .executes(context -> giveDisease(context, type))));
        }
        // The moderator check sits on the disease literal, so it covers both give and status.
        return Commands.literal("disease").requires(AdminCommands::moderator)
                .then(give.then(targets))
                .then(Commands.literal("status").then(Commands.argument("player", EntityArgument.player())
                        .executes(AdminCommands::diseaseStatus)));
    }

    /**
     * The result counts the targets the service accepted.
     */
    private static int giveDisease(CommandContext<CommandSourceStack> context, DiseaseType type) throws CommandSyntaxException {
        // The severity is applied the same way to each target. The service may decline a target,
        // and a declined target is counted without stopping the loop.
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        double severity = DoubleArgumentType.getDouble(context, "severity");
        DiseaseOutbreakService diseases = services().require(DiseaseOutbreakService.class);
        int given = 0;
        for (ServerPlayer target : targets) {
            // A false result means the service did not give the disease to this target.
            if (diseases.giveDisease(target, type, severity)) {
                given++;
            }
        }
        String typeName = type.name().toLowerCase(Locale.ROOT);
        // Copied into an effectively final local because the reply lambda cannot capture the
        // counter that changes in the loop.
        int finalGiven = given;
        context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.disease.given",
                typeName, format(severity), finalGiven, targets.size() - finalGiven), true);
        // The audit line lists every selected target, including declined ones, and is written even
        // when none accepted.
        audit(context, "disease_give", "type=" + typeName + " severity=" + format(severity) + " targets=" + targetNames(targets));
        // Returns 0 when every target was declined.
        return given;
    }

    private static int diseaseStatus(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        // The status is read through the service from the resolved player entity, and the reply
        // shows immunity, infection and both stages as returned.
        DiseaseOutbreakService.PlayerStatus status = services().require(DiseaseOutbreakService.class).playerStatus(player);
        context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.disease.status",
                player.getPlainTextName(), status.infectionImmune(), status.infected(), status.infectionStage(),
                status.radiationSicknessStage()), false);
        return 1;
    }

    /**
     * Resolves the registry through the runtime on every call rather than caching it, so each
     * command uses the services current at that moment.
     */
    private static ServiceRegistry services() {
        return Tellenex.runtime().context().services();
    }

    /**
     * Events and arcs run on the overworld's game time.
     */
    private static long gameTime(CommandContext<CommandSourceStack> context) {
        // Read from the overworld whatever dimension the command source is in, so all ticks passed
        // to events and arcs share one clock.
        return context.getSource().getServer().overworld().getGameTime();
    }

    /**
     * Changes are broadcast to other operators and audited; an unchanged state is not.
     */
    private static int changeReply(CommandContext<CommandSourceStack> context, Component reply, boolean changed,
                                   String action, String details) {
        // The reply is wrapped in the unchanged message and sent only to the caller, and the
        // result is 0.
        if (!changed) {
            context.getSource().sendSuccess(() -> Component.translatable("message.tellenex.admin.unchanged", reply), false);
            return 0;
        }
        context.getSource().sendSuccess(() -> reply, true);
        audit(context, action, details);
        return 1;
    }

    /**
     * The service's own message is shown; nothing was changed, so no audit line is written.
     */
    private static int failed(CommandContext<CommandSourceStack> context, RuntimeException exception) {
        // String.valueOf turns a null exception message into the text null instead of throwing.
        // The result 0 signals failure to command chains.
        context.getSource().sendFailure(Component.translatable("message.tellenex.admin.failed", String.valueOf(exception.getMessage())));
        return 0;
    }

    private static void audit(CommandContext<CommandSourceStack> context, String action, String details) {
        // Logged at info level with the source's text name, which is the player name for a player
        // and the console's name otherwise.
        Tellenex.LOGGER.info("Admin action={} operator={} {}", action, context.getSource().getTextName(), details);
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator in both chat replies and log lines.
        // Example: -3.0 becomes -3.00 and 0.5 becomes 0.50.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String joined(List<String> values) {
        // Shows "-" for an empty list so the reply never has an empty placeholder.
        return values.isEmpty() ? "-" : String.join(", ", values);
    }

    /**
     * Sorted so audit lines do not depend on selector order.
     */
    private static String targetNames(Collection<ServerPlayer> targets) {
        // Names are joined with commas and no spaces. Example: selecting players in the order b, a
        // gives "a,b".
        return targets.stream().map(Player::getPlainTextName).sorted().collect(Collectors.joining(","));
    }
}
