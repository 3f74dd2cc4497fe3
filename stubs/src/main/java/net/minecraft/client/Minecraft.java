// Stand-in for Minecraft's Minecraft: the client instance with its player, level, options, open screen, HUD, textures, clipboard and a task queue run on the client thread.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.HitResult;

/**
 * The thread that last ticked the client is the client thread: {@link #execute} runs a task at once
 * there and queues it from any other thread for the next {@link #tick}.
 */
public class Minecraft {
    /** The scaled GUI size screens are laid out in. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static volatile Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Gui gui;
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile HitResult hitResult;
    public volatile Screen screen;

    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread = Thread.currentThread();

    private Minecraft() {
        gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        Minecraft current = instance;
        if (current == null) {
            synchronized (Minecraft.class) {
                if (instance == null) {
                    instance = new Minecraft();
                }
                current = instance;
            }
        }
        return current;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The start's client never pauses. */
    public boolean isPaused() {
        return false;
    }

    public boolean canInterruptScreen() {
        return screen == null || screen.shouldCloseOnEsc();
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** One client tick: queued tasks, the player and level catch up with the server, then the tick event. */
    public void tick() {
        clientThread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (level != null) {
            level.syncFromSource();
        }
        if (player != null) {
            player.syncFromSource();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** The text the HUD and the open screen draw this frame, in drawing order. */
    public List<String> screenText() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        gui.extractRenderState(graphics, DeltaTracker.ZERO);
        Screen current = screen;
        if (current != null) {
            current.extractRenderState(graphics, 0, 0, 0.0F);
        }
        return new ArrayList<>(graphics.drawnText());
    }
}
