// Stand-in for the game host: loads the mods, runs the server and the integrated client in a run folder, joins the player and runs typed lines and host actions.
package net.fabricmc.loader.impl.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The thread that calls the host is the client thread; the server runs on its own thread, in lock
 * step: the caller waits for each server step, so only one side runs at a time, and payloads and
 * tasks sent across wait for the other side's next tick. The console start ({@link #main}) reads
 * lines and hands them to {@link #enter}; tests call the same methods in-process.
 */
public final class GameHost {
    public static final int OPERATOR_LEVEL = 4;
    /**
     * The world seed is fixed, so each new world opened here gets the same terrain, whereas the
     * game picks a random seed for a new world when none is given.
     */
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
    /** The tab list as the client last got it: header, names (with their colour) by player, footer. */
    private volatile Component tabHeader;
    private volatile Component tabFooter;
    private final Map<String, String> tabNames = new ConcurrentSkipListMap<>();
    private MinecraftServer server;
    private ServerGamePacketListenerImpl connection;
    private boolean passwordTyped;
    private boolean realTime;
    /** Whether the client's player joins as an operator (console option --operator). */
    private boolean operator = true;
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
            loadEnchantments();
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
     * and is an operator (unless --operator false); later ones join without a client and without permissions.
     */
    public ServerPlayer join(String name) {
        boolean withClient = connection == null;
        ServerPlayer joined = onServer(() -> newPlayer(name, withClient && operator));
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
                // The client opens a written book it uses for reading.
                WrittenBookContent book = player.getMainHandItem().get(DataComponents.WRITTEN_BOOK_CONTENT);
                if (book != null) {
                    client.setScreen(new BookViewScreen(new BookViewScreen.BookAccess(book.pages().stream().map(Filterable::raw).toList())));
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
                    Double.parseDouble(words[3]), words.length > 5 ? Float.parseFloat(words[4]) : player.getYRot(),
                    words.length > 5 ? Float.parseFloat(words[5]) : player.getXRot()));
            case "join" -> join(words[1]);
            case "interact" -> interact(player, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "hold" -> {
                KeyMapping key = KeyMapping.byName(words[1]).orElseThrow(() -> new IllegalArgumentException("No key mapping " + words[1]));
                key.setDown(true);
                key.press();
                try {
                    tick(words.length > 2 ? Integer.parseInt(words[2]) : 1);
                } finally {
                    key.setDown(false);
                }
                tick(1);
            }
            case "sneak" -> onServer(() -> player.connection.handlePlayerInput(
                    new ServerboundPlayerInputPacket(false, false, false, false, false, !words[1].equals("off"), false)));
            case "f3" -> client.gui.getDebugOverlay().toggleOverlay();
            case "tab" -> {
                List<String> lines = new ArrayList<>();
                if (tabHeader != null) {
                    lines.addAll(tabHeader.getString().lines().filter(text -> !text.isBlank()).toList());
                }
                tabNames.values().forEach(lines::add);
                if (tabFooter != null) {
                    lines.addAll(tabFooter.getString().lines().filter(text -> !text.isBlank()).toList());
                }
                lines.forEach(text -> out.accept("[tab] " + text));
            }
            case "menu" -> onServer(() -> menu(player));
            case "slot" -> onServer(() -> player.connection.handleSetCarriedItem(new ServerboundSetCarriedItemPacket(Integer.parseInt(words[1]))));
            case "inventory" -> onServer(() -> inventory(words.length > 1 ? (ServerPlayer) entity(player, words[1]) : player));
            case "enchant" -> onServer(() -> player.getMainHandItem().enchant(player.level().registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT).get(Identifier.parse(words[1]))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown enchantment " + words[1])),
                    words.length > 2 ? Integer.parseInt(words[2]) : 1));
            case "craft" -> onServer(() -> craft(player, Arrays.copyOfRange(words, 1, words.length)));
            case "write" -> editBook(player, String.join(" ", Arrays.copyOfRange(words, 1, words.length)), Optional.empty());
            case "paste" -> editBook(player, client.keyboardHandler.getClipboard(), Optional.empty());
            case "sign" -> editBook(player, null, Optional.of(String.join(" ", Arrays.copyOfRange(words, 1, words.length))));
            default -> throw new IllegalArgumentException("Unknown host action :" + words[0]);
        }
        flush();
    }

    /** The book screen's edit: adds a page to the held book and quill, or signs it with a title, and sends it as the client does. */
    private void editBook(ServerPlayer player, String page, Optional<String> title) {
        onServer(() -> {
            WritableBookContent content = player.getMainHandItem().get(DataComponents.WRITABLE_BOOK_CONTENT);
            if (content == null) {
                throw new IllegalArgumentException("Not holding a book to write in");
            }
            List<String> pages = new ArrayList<>(content.pages().stream().map(Filterable::raw).toList());
            if (page != null) {
                pages.add(page);
            }
            player.connection.handleEditBook(new ServerboundEditBookPacket(player.getInventory().getSelectedSlot(), pages, title));
        });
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

    /**
     * The client aims at the entity (its player turns to face it) and uses it, then keeps the use
     * key held on it for the ticks given.
     */
    private void interact(ServerPlayer player, String name, int ticks) {
        Entity target = onServer(() -> {
            Entity found = entity(player, name);
            Vec3 toward = found.getEyePosition().subtract(player.getEyePosition());
            float yaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
            float pitch = (float) Math.toDegrees(-Math.atan2(toward.y, Math.sqrt(toward.x * toward.x + toward.z * toward.z)));
            player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(player.getX(), player.getY(), player.getZ(), yaw, pitch, player.onGround()));
            player.connection.handleInteract(new ServerboundInteractPacket(found.getId(), InteractionHand.MAIN_HAND));
            return found;
        });
        client.hitResult = new EntityHitResult(target);
        client.options.keyUse.setDown(true);
        try {
            tick(ticks);
        } finally {
            client.options.keyUse.setDown(false);
            client.hitResult = null;
        }
    }

    /** What the inventory screen shows of a player: health, effects, selected slot and the filled slots. */
    private void inventory(ServerPlayer shown) {
        out.accept(String.format(Locale.ROOT, "[inventory] %s: health %.1f/%.1f, slot %d", shown.getPlainTextName(),
                shown.getHealth(), shown.getMaxHealth(), shown.getInventory().getSelectedSlot()));
        for (MobEffectInstance effect : shown.getActiveEffects()) {
            out.accept("[inventory] effect " + effect.getEffect().unwrapKey().map(key -> key.identifier().toString()).orElse("?")
                    + " " + (effect.getAmplifier() + 1) + " for " + effect.getDuration() + " ticks");
        }
        Inventory inventory = shown.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                out.accept("[inventory] slot " + slot + ": " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem())
                        + (stack.isDamageableItem() ? " (damage " + stack.getDamageValue() + "/" + stack.getMaxDamage() + ")" : ""));
            }
        }
    }

    /** What the open container screen shows: the menu's kind and the filled slots of its container. */
    private void menu(ServerPlayer player) {
        AbstractContainerMenu open = player.containerMenu;
        if (open == null) {
            out.accept("[menu] none");
            return;
        }
        out.accept("[menu] " + open.getType().columns() + "x" + open.getType().rows());
        if (open instanceof ChestMenu chest) {
            Container container = chest.getContainer();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty()) {
                    out.accept("[menu] slot " + slot + ": " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
                }
            }
        }
    }

    /**
     * Crafting in a grid: one of each named item goes from the inventory into the grid, in order;
     * the first data-pack recipe that matches makes the result; the ingredients are used up,
     * leaving their crafting remainders, and the result goes to the inventory.
     */
    private void craft(ServerPlayer player, String[] itemIds) {
        Inventory inventory = player.getInventory();
        int[] taken = new int[inventory.getContainerSize()];
        List<Integer> slots = new ArrayList<>();
        List<ItemStack> grid = new ArrayList<>();
        for (String id : itemIds) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
            int slot = IntStream.range(0, taken.length)
                    .filter(index -> inventory.getItem(index).is(item) && inventory.getItem(index).getCount() > taken[index])
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("No " + id + " in the inventory"));
            taken[slot]++;
            slots.add(slot);
            grid.add(inventory.getItem(slot).copyWithCount(1));
        }
        while (grid.size() < 9) {
            grid.add(ItemStack.EMPTY);
        }
        CraftingInput input = CraftingInput.of(3, 3, grid);
        ItemStack result = recipes().stream().filter(recipe -> recipe.matches(input, player.level())).findFirst()
                .map(recipe -> recipe.assemble(input)).orElseThrow(() -> new IllegalArgumentException("No recipe matches"));
        for (int slot : slots) {
            Item remainder = inventory.getItem(slot).getItem().getCraftingRemainder();
            inventory.removeItem(slot, 1);
            if (remainder != null && !inventory.add(new ItemStack(remainder))) {
                player.drop(new ItemStack(remainder), false);
            }
        }
        out.accept("[craft] " + result.getCount() + " " + result.getHoverName().getString());
        if (!inventory.add(result)) {
            player.drop(result, false);
        }
    }

    /** The crafting recipes of the data packs (data/<namespace>/recipe/*.json), decoded by their serializers. */
    private static List<CustomRecipe> recipes() {
        List<CustomRecipe> recipes = new ArrayList<>();
        ClasspathResources.list("data").forEach((path, url) -> {
            if (path.matches("data/[^/]+/recipe/.+\\.json")) {
                JsonElement json = readJson(url);
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(
                        Identifier.parse(json.getAsJsonObject().get("type").getAsString()));
                if (serializer != null && serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow() instanceof CustomRecipe recipe) {
                    recipes.add(recipe);
                }
            }
        });
        return recipes;
    }

    /** Registers the data packs' enchantments (data/<namespace>/enchantment/<path>.json) once, with their highest level. */
    private static void loadEnchantments() {
        Registry<Enchantment> registry = RegistryAccess.BUILT_IN.lookupOrThrow(Registries.ENCHANTMENT);
        Pattern file = Pattern.compile("data/([^/]+)/enchantment/(.+)\\.json");
        ClasspathResources.list("data").forEach((path, url) -> {
            Matcher matcher = file.matcher(path);
            if (matcher.matches() && !registry.containsKey(Identifier.fromNamespaceAndPath(matcher.group(1), matcher.group(2)))) {
                MappedRegistry.of(Registries.ENCHANTMENT).register(
                        ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(matcher.group(1), matcher.group(2))),
                        new Enchantment(readJson(url).getAsJsonObject().get("max_level").getAsInt()));
            }
        });
    }

    private static JsonElement readJson(URL url) {
        try (InputStream input = ClasspathResources.open(url)) {
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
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
            case ClientboundTabListPacket tab -> {
                tabHeader = tab.header();
                tabFooter = tab.footer();
            }
            case ClientboundPlayerInfoUpdatePacket info -> {
                for (int index = 0; index < info.entries().size(); index++) {
                    Component name = info.displayNames().get(index);
                    tabNames.put(info.entries().get(index).getGameProfile().name(), name == null
                            ? info.entries().get(index).getGameProfile().name()
                            : name.getString() + (name.getStyle().getColor() == null ? "" : String.format(" #%06X", name.getStyle().getColor())));
                }
            }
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

    /** Console start: {@code [--run DIR] [--player NAME] [--password PASSWORD] [--operator true|false] [--update-server DIR [--update-port N]]}; lines from standard input until "stop". */
    public static void main(String[] args) throws InterruptedException {
        String run = "run";
        String name = "Player";
        String password = "tellenex";
        boolean operator = true;
        String updateFolder = null;
        int updatePort = 8443;
        for (int index = 0; index + 1 < args.length; index += 2) {
            switch (args[index]) {
                case "--run" -> run = args[index + 1];
                case "--player" -> name = args[index + 1];
                case "--password" -> password = args[index + 1];
                case "--operator" -> operator = Boolean.parseBoolean(args[index + 1]);
                case "--update-server" -> updateFolder = args[index + 1];
                case "--update-port" -> updatePort = Integer.parseInt(args[index + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[index]);
            }
        }
        if (updateFolder != null) {
            try {
                UpdateServer updates = UpdateServer.start(Path.of(updateFolder), updatePort);
                updates.trustInThisJvm();
                System.out.println("Update server: https://localhost:" + updates.port() + "/ serves " + updateFolder);
            } catch (IOException | GeneralSecurityException exception) {
                throw new IllegalStateException("Could not start the update server", exception);
            }
        }
        GameHost host = new GameHost(Path.of(run), password, System.out::println);
        host.operator = operator;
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
