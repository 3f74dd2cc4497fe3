// Stand-in for the game host: loads the mods, runs the server and the integrated client in a run folder, joins the player and runs typed lines and host actions.
package net.fabricmc.loader.impl.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.client.command.ClientCommandRunner;
import net.fabricmc.fabric.impl.client.networking.ClientConnection;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.fabricmc.fabric.impl.resource.ResourceManagerHelperImpl;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The thread that calls the host is the client thread; the server runs on its own thread, in lock
 * step: the caller waits for each server step, so only one side runs at a time, and payloads and
 * tasks sent across wait for the other side's next tick. The console start ({@link #main}) reads
 * lines and hands them to {@link #enter}; tests call the same methods in-process.
 */
public final class GameHost {
    public static final int OPERATOR_LEVEL = 4;
    private static final long SEED = 20260101L;
    private static final long TICK_NANOS = 50_000_000L;
    /** Ticks the client's join gets to settle (sign-in included) before the host goes on. */
    private static final int JOIN_TICKS = 20;
    private static final CommandBuildContext BUILD_CONTEXT = new CommandBuildContext() {
    };

    private final Path runDir;
    private final String password;
    private final Consumer<String> out;
    private final Minecraft client = Minecraft.getInstance();
    private final Queue<String> shown = new ConcurrentLinkedQueue<>();
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean passwordAsked;
    private MinecraftServer server;
    private ServerGamePacketListenerImpl connection;
    private boolean passwordTyped;
    private boolean realTime;
    private long nextTick = System.nanoTime();

    /** {@code password} is what the player types when the sign-in asks for one; {@code out} takes every printed line. */
    public GameHost(Path runDir, String password, Consumer<String> out) {
        this.runDir = runDir.toAbsolutePath().normalize();
        this.password = password;
        this.out = out;
    }

    /** Loads the mods and the client as the game does, then opens the world and joins the player (an operator). */
    public void start(String playerName) {
        FabricLoaderImpl.INSTANCE.setGameDir(runDir);
        FabricLoaderImpl.INSTANCE.setEnvironmentType(EnvType.CLIENT);
        FabricLoaderImpl.INSTANCE.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoaderImpl.INSTANCE.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        ResourceManagerHelperImpl.get(PackType.CLIENT_RESOURCES).reload();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        openWorld(playerName);
    }

    /**
     * Starts the server on run/world (overworld by the first "normal" world preset), joins the
     * client's player and lets the join settle for {@value #JOIN_TICKS} ticks.
     */
    public void openWorld(String playerName) {
        server = onServer(() -> {
            MinecraftServer started = new MinecraftServer(runDir.resolve("world"), SEED, false, 8);
            started.createLevel(Level.OVERWORLD, overworldGenerator(), true);
            started.createLevel(Level.NETHER, null, false);
            started.createLevel(Level.END, null, false);
            ResourceManagerHelperImpl.get(PackType.SERVER_DATA).reload();
            started.start();
            return started;
        });
        join(playerName);
        tick(JOIN_TICKS);
    }

    /** Disconnects every player, then stops and saves the server; the loaded mods stay. */
    public void closeWorld() {
        if (connection != null) {
            ClientConnection.disconnect(client);
            client.player = null;
            client.level = null;
            connection = null;
        }
        onServer(() -> {
            for (ServerPlayer joined : server.getPlayerList().getPlayers()) {
                joined.connection.disconnect(Component.literal("Server closed"));
            }
            server.stopServer();
        });
        flush();
    }

    /**
     * A player joins through the server's join path. The first player plays on the integrated client
     * and is an operator; later ones join without a client and without permissions.
     */
    public ServerPlayer join(String name) {
        boolean withClient = connection == null;
        ServerPlayer joined = onServer(() -> newPlayer(name, withClient));
        if (withClient) {
            connection = joined.connection;
            passwordTyped = false;
            joined.connection.setReceiver(this::receive);
            ClientConnection.connect(joined);
        }
        onServer(() -> {
            server.getPlayerList().placeNewPlayer(joined);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(joined.connection, PayloadTransport.serverSender(joined), server);
        });
        if (withClient) {
            client.level = new ClientLevel(joined.level());
            client.player = new LocalPlayer(client, client.level, joined);
            ClientCommandRunner.registerCommands(BUILD_CONTEXT);
            ClientConnection.join(client);
        }
        flush();
        return joined;
    }

    private ServerPlayer newPlayer(String name, boolean operator) {
        ServerLevel level = server.getLevel(server.getRespawnData().dimension());
        ServerPlayer joined = new ServerPlayer(server, level == null ? server.overworld() : level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        BlockPos spawn = server.getRespawnData().pos();
        joined.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, server.getRespawnData().yaw(), server.getRespawnData().pitch());
        joined.setPermissions(operator ? PermissionSet.ofLevel(OPERATOR_LEVEL) : PermissionSet.NONE);
        new ServerGamePacketListenerImpl(server, joined);
        return joined;
    }

    /** Runs game ticks (server, then client); in real time each one waits for its 50 ms slot. */
    public void tick(int count) {
        for (int index = 0; index < count; index++) {
            if (realTime) {
                long wait = nextTick - System.nanoTime();
                if (wait > 0) {
                    sleep(wait);
                }
                nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime() - TICK_NANOS);
            }
            onServer(server::tickServer);
            client.tick();
            flush();
        }
    }

    /** What a player types in chat: "/..." is a client command if the client has it, else a server command. */
    public void type(String playerName, String line) {
        ServerPlayer typing = server.getPlayerList().getPlayerByName(playerName);
        if (typing == null) {
            throw new IllegalArgumentException("No player named " + playerName);
        }
        if (!line.startsWith("/")) {
            onServer(() -> typing.connection.handleChat(new ServerboundChatPacket(line)));
        } else if (typing.connection != connection || !ClientCommandRunner.execute(line.substring(1), client)) {
            onServer(() -> typing.connection.handleChatCommand(new ServerboundChatCommandPacket(line.substring(1))));
        }
        flush();
    }

    /** One console line: "stop", a host action (":..."), or what the client's player types. False after stop. */
    public boolean enter(String line) {
        String trimmed = line.strip();
        try {
            if (trimmed.equals("stop")) {
                closeWorld();
                return false;
            }
            if (trimmed.startsWith(":")) {
                action(trimmed.substring(1).split("\\s+"));
            } else if (!trimmed.isEmpty()) {
                type(player().getGameProfile().name(), trimmed);
            }
        } catch (RuntimeException exception) {
            out.accept("Error: " + exception.getMessage());
        }
        return true;
    }

    private void action(String[] words) {
        ServerPlayer player = player();
        switch (words[0]) {
            case "wait" -> tick(Integer.parseInt(words[1]));
            case "key" -> {
                KeyMapping.byName(words[1]).orElseThrow(() -> new IllegalArgumentException("No key mapping " + words[1])).press();
                tick(1);
            }
            case "screen" -> client.screenText().forEach(text -> out.accept("[screen] " + text));
            case "use" -> {
                onServer(() -> player.connection.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND)));
                if (player.isUsingItem()) {
                    Consumable consumable = player.getMainHandItem().getItem().getConsumable();
                    tick(consumable == null ? 0 : consumable.consumeTicks());
                    onServer(() -> {
                        ItemStack used = player.getMainHandItem();
                        player.setItemInHand(InteractionHand.MAIN_HAND, used.getItem().finishUsingItem(used, player.level(), player));
                        player.stopUsingItem();
                    });
                }
            }
            case "useon" -> {
                BlockPos pos = pos(words, 1);
                onServer(() -> player.connection.handleUseItemOn(new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false))));
            }
            case "break" -> onServer(() -> player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(
                    ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos(words, 1), Direction.UP)));
            case "attack" -> onServer(() -> player.connection.handleAttack(new ServerboundAttackPacket(entity(player, words[1]).getId())));
            case "give" -> onServer(() -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(words[1]));
                if (item == null || new ItemStack(item).isEmpty()) {
                    throw new IllegalArgumentException("Unknown item " + words[1]);
                }
                ItemStack held = player.getMainHandItem();
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1));
                if (!held.isEmpty()) {
                    player.getInventory().add(held);
                }
            });
            case "setblock" -> {
                BlockState state = BlockState.CODEC.parse(JsonOps.INSTANCE, new JsonPrimitive(words[4])).getOrThrow(IllegalArgumentException::new);
                onServer(() -> player.level().setBlock(pos(words, 1), state, 3));
            }
            case "tp" -> onServer(() -> player.connection.teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), player.getYRot(), player.getXRot()));
            case "join" -> join(words[1]);
            default -> throw new IllegalArgumentException("Unknown host action :" + words[0]);
        }
        flush();
    }

    /** The client's player as the server knows it (it changes on respawn). */
    public ServerPlayer player() {
        if (connection == null) {
            throw new IllegalStateException("Not connected");
        }
        return connection.player;
    }

    public MinecraftServer server() { return server; }

    public Minecraft client() { return client; }

    /** An entity by id, player name or type (the nearest of that type, e.g. minecraft:zombie). */
    private static Entity entity(ServerPlayer player, String name) {
        if (name.chars().allMatch(Character::isDigit)) {
            return player.level().getEntity(Integer.parseInt(name));
        }
        ServerPlayer named = player.getServer().getPlayerList().getPlayerByName(name);
        if (named != null) {
            return named;
        }
        String type = name.contains(":") ? name : "minecraft:" + name;
        return StreamSupport.stream(player.level().getAllEntities().spliterator(), false)
                .filter(entity -> entity != player && entity.getType().toString().equals(type))
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElseThrow(() -> new IllegalArgumentException("No entity " + name));
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** Runs a step on the server thread and waits for it. */
    private <T> T onServer(Supplier<T> step) {
        try {
            return serverThread.submit(step::get).get();
        } catch (ExecutionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(exception.getCause());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
    }

    private void onServer(Runnable step) {
        onServer(() -> {
            step.run();
            return null;
        });
    }

    /** What the client shows of the packets the server sends its player (called on the server thread). */
    private void receive(Packet<?> packet) {
        switch (packet) {
            case ClientboundSystemChatPacket chat when chat.overlay() -> show("[action bar] " + chat.content().getString());
            case ClientboundSystemChatPacket chat -> client.gui.getChat().addMessage(chat.content());
            case ClientboundSetTitleTextPacket title -> show("[title] " + title.text().getString());
            case ClientboundSetSubtitleTextPacket subtitle -> show("[subtitle] " + subtitle.text().getString());
            default -> {
            }
        }
    }

    private void show(String line) {
        takeChat();
        shown.add(line);
    }

    /** Moves new chat lines to the shown lines, noting a password prompt of the sign-in. */
    private void takeChat() {
        for (Component message : client.gui.getChat().takeNewMessages()) {
            shown.add(message.getString());
            if (message.getContents() instanceof TranslatableContents prompt
                    && (prompt.getKey().equals("message.tellenex.auth.password_register") || prompt.getKey().equals("message.tellenex.auth.password_login"))) {
                passwordAsked = true;
            }
        }
    }

    /** Prints what the client shows; when the sign-in asks for a password, the player types it once per connection. */
    private void flush() {
        takeChat();
        for (String line; (line = shown.poll()) != null; ) {
            out.accept(line);
        }
        if (connection != null && !connection.isConnected()) {
            out.accept("Disconnected: " + connection.disconnectReason().getString());
            ClientConnection.disconnect(client);
            client.player = null;
            client.level = null;
            connection = null;
        }
        if (passwordAsked && !passwordTyped && connection != null) {
            passwordTyped = true;
            out.accept("> /tellenexauth password ***");
            type(player().getGameProfile().name(), "/tellenexauth password " + password);
        }
        passwordAsked = false;
    }

    private ChunkGenerator overworldGenerator() {
        URL tag = ClasspathResources.list("data").get("data/minecraft/tags/worldgen/world_preset/normal.json");
        if (tag == null) {
            return null;
        }
        try (InputStream input = ClasspathResources.open(tag)) {
            JsonArray presets = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values");
            return presets.isEmpty() ? null : WorldPresets.overworldGenerator(Identifier.parse(presets.get(0).getAsString()));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read the world presets", exception);
        }
    }

    private static void sleep(long nanos) {
        try {
            TimeUnit.NANOSECONDS.sleep(nanos);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /** Console start: {@code [--run DIR] [--player NAME] [--password PASSWORD]}; lines from standard input until "stop". */
    public static void main(String[] args) throws InterruptedException {
        String run = "run";
        String name = "Player";
        String password = "tellenex";
        for (int index = 0; index + 1 < args.length; index += 2) {
            switch (args[index]) {
                case "--run" -> run = args[index + 1];
                case "--player" -> name = args[index + 1];
                case "--password" -> password = args[index + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[index]);
            }
        }
        GameHost host = new GameHost(Path.of(run), password, System.out::println);
        host.start(name);
        host.realTime = true;
        host.nextTick = System.nanoTime();
        boolean echo = System.console() == null || !System.console().isTerminal();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                System.out.println("Error: " + exception.getMessage());
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long wait = host.nextTick - System.nanoTime();
            String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : null;
            if (line == null) {
                host.tick(1);
                continue;
            }
            if (echo) {
                System.out.println("> " + line);
            }
            if (!host.enter(line)) {
                break;
            }
        }
        System.exit(0);
    }
}
