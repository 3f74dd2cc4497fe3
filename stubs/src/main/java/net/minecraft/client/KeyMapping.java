// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses until they are consumed and knows whether it is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category) {
        this.name = name;
        this.type = type;
        this.defaultKey = defaultKey;
        this.category = category;
        ALL.put(name, this);
    }

    /** The mapping with this name, e.g. "key.tellenex.open_events". */
    public static Optional<KeyMapping> byName(String name) {
        return Optional.ofNullable(ALL.get(name));
    }

    public String getName() {
        return name;
    }

    public synchronized boolean isDown() {
        return down;
    }

    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** One press of the key: counted until consumed. */
    public synchronized void press() {
        clickCount++;
    }

    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public record Category(String id) {
        public static final Category GAMEPLAY = new Category("gameplay");
        public static final Category MISC = new Category("misc");
    }
}
