// Stand-in for Minecraft's MinecraftServer: the levels by dimension, players, game rules, world clock, saved data and changed chunks of a world folder; ticks run on the server thread (20 a second when the host loops tickServer).
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path worldFolder;
    private final long seed;
    private final boolean usesAuthentication;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameRules gameRules = new GameRules();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private LevelData.RespawnData respawnData = LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, 64, 0), 0.0F, 0.0F);
    private Thread serverThread;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldFolder, long seed, boolean usesAuthentication, int maxPlayers) {
        this.worldFolder = worldFolder;
        this.seed = seed;
        this.usesAuthentication = usesAuthentication;
        this.playerList = new PlayerList(this, maxPlayers);
    }

    /** Adds a level; the overworld keeps its data under data/, others under dimensions/<namespace>/<path>/data. */
    public ServerLevel createLevel(ResourceKey<Level> dimension, ChunkGenerator generator, boolean hasWeather) {
        Path dataFolder = dimension == Level.OVERWORLD
                ? worldFolder.resolve("data")
                : worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                        .resolve(dimension.identifier().getPath()).resolve("data");
        ServerLevel level = new ServerLevel(this, dimension, generator, dataFolder, hasWeather);
        levels.put(dimension, level);
        return level;
    }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }

    public long getSeed() { return seed; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /**
     * Gives a copy of the levels at the time of the call, unlike Minecraft, which returns a live
     * view of its level map.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    public int getMaxPlayers() { return playerList.getMaxPlayers(); }

    public int getTickCount() { return tickCount; }

    public GameRules getGameRules() { return gameRules; }

    public ServerClockManager clockManager() { return clockManager; }

    /**
     * Always one fixed registry access in this stub, whatever the world holds; Minecraft returns
     * the registries loaded for the world.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }

    /** The overworld's saved data. */
    public DimensionDataStorage getDataStorage() { return overworld().getDataStorage(); }

    public Commands getCommands() { return commands; }

    public boolean usesAuthentication() { return usesAuthentication; }

    public boolean isRunning() { return running; }

    public LevelData.RespawnData getRespawnData() { return respawnData; }

    public void setRespawnData(LevelData.RespawnData respawnData) { this.respawnData = respawnData; }

    // ---- server thread ----

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now when on the server thread, otherwise at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    // ---- life cycle ----

    /** Starts on the calling thread: reads the saved world state, registers commands and announces the start. */
    public void start() {
        // No thread is started: the caller becomes the server thread and must call tickServer
        // itself, where Minecraft runs its tick loop on a thread of its own.
        serverThread = Thread.currentThread();
        load();
        CommandBuildContext buildContext = new CommandBuildContext() {
        };
        // The selection is always INTEGRATED here; Minecraft passes DEDICATED when it runs as a
        // dedicated server.
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), buildContext, Commands.CommandSelection.INTEGRATED);
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One server tick: queued tasks, the world clock, every level, then the end-of-tick callbacks. */
    public void tickServer() {
        // Only END_SERVER_TICK fires; Fabric on Minecraft also fires START_SERVER_TICK before the
        // levels tick.
        serverThread = Thread.currentThread();
        tickCount++;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        clockManager.tick();
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Writes the world state, every level's dirty saved data and its changed chunks. */
    public void saveEverything() {
        // The state is written as JSON to level.json, where Minecraft keeps it as NBT in
        // level.dat.
        JsonObject state = new JsonObject();
        state.addProperty("tickCount", tickCount);
        JsonObject clocks = new JsonObject();
        clockManager.snapshot().forEach(clocks::addProperty);
        state.add("clocks", clocks);
        JsonObject rules = new JsonObject();
        gameRules.snapshot().forEach((id, value) -> rules.add(id, primitive(value)));
        state.add("gameRules", rules);
        JsonObject spawn = new JsonObject();
        spawn.addProperty("dimension", respawnData.dimension().identifier().toString());
        spawn.addProperty("x", respawnData.pos().getX());
        spawn.addProperty("y", respawnData.pos().getY());
        spawn.addProperty("z", respawnData.pos().getZ());
        spawn.addProperty("yaw", respawnData.yaw());
        spawn.addProperty("pitch", respawnData.pitch());
        state.add("spawn", spawn);
        JsonObject levelStates = new JsonObject();
        for (ServerLevel level : levels.values()) {
            JsonObject levelState = new JsonObject();
            levelState.addProperty("gameTime", level.getGameTime());
            WeatherData weather = level.getWeatherData();
            levelState.addProperty("raining", weather.isRaining());
            levelState.addProperty("thundering", weather.isThundering());
            levelState.addProperty("clearWeatherTime", weather.getClearWeatherTime());
            levelState.addProperty("rainTime", weather.getRainTime());
            levelState.addProperty("thunderTime", weather.getThunderTime());
            levelStates.add(level.dimension().identifier().toString(), levelState);
        }
        state.add("levels", levelStates);
        try {
            Files.createDirectories(worldFolder);
            Files.writeString(worldFolder.resolve("level.json"), GSON.toJson(state), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save " + worldFolder, exception);
        }
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().saveAndJoin();
            level.getChunkSource().save();
        }
    }

    /**
     * Lets every player leave, announces the stop, then saves (so data the stop callbacks hand to
     * their saved data is written too).
     */
    public void stopServer() {
        if (!running) {
            return;
        }
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            playerList.remove(player);
        }
        running = false;
        // SERVER_STOPPING never fires in this stub, and SERVER_STOPPED comes before the save; with
        // Fabric on Minecraft, the stopped callback runs after the server has saved.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        saveEverything();
    }

    private void load() {
        Path file = worldFolder.resolve("level.json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject state;
        try {
            state = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + file, exception);
        }
        tickCount = state.get("tickCount").getAsInt();
        Map<String, Long> clocks = new LinkedHashMap<>();
        state.getAsJsonObject("clocks").entrySet().forEach(entry -> clocks.put(entry.getKey(), entry.getValue().getAsLong()));
        clockManager.restore(clocks);
        Map<String, Object> rules = new LinkedHashMap<>();
        state.getAsJsonObject("gameRules").entrySet().forEach(entry -> rules.put(entry.getKey(), value(entry.getValue())));
        gameRules.restore(rules);
        JsonObject spawn = state.getAsJsonObject("spawn");
        for (ResourceKey<Level> dimension : levels.keySet()) {
            if (dimension.identifier().toString().equals(spawn.get("dimension").getAsString())) {
                respawnData = LevelData.RespawnData.of(dimension,
                        new BlockPos(spawn.get("x").getAsInt(), spawn.get("y").getAsInt(), spawn.get("z").getAsInt()),
                        spawn.get("yaw").getAsFloat(), spawn.get("pitch").getAsFloat());
            }
        }
        JsonObject levelStates = state.getAsJsonObject("levels");
        for (ServerLevel level : levels.values()) {
            JsonElement saved = levelStates.get(level.dimension().identifier().toString());
            if (saved == null) {
                continue;
            }
            JsonObject levelState = saved.getAsJsonObject();
            level.restoreGameTime(levelState.get("gameTime").getAsLong());
            WeatherData weather = level.getWeatherData();
            weather.setRaining(levelState.get("raining").getAsBoolean());
            weather.setThundering(levelState.get("thundering").getAsBoolean());
            weather.setClearWeatherTime(levelState.get("clearWeatherTime").getAsInt());
            weather.setRainTime(levelState.get("rainTime").getAsInt());
            weather.setThunderTime(levelState.get("thunderTime").getAsInt());
        }
    }

    private static JsonPrimitive primitive(Object value) {
        if (value instanceof Boolean bool) return new JsonPrimitive(bool);
        if (value instanceof Number number) return new JsonPrimitive(number);
        return new JsonPrimitive(String.valueOf(value));
    }

    private static Object value(JsonElement element) {
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) return primitive.getAsInt();
        return primitive.getAsString();
    }
}
