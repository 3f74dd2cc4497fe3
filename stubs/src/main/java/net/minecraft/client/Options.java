// Stand-in for Minecraft's Options: the client's key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.Category.GAMEPLAY);
    /**
     * This is a growable list holding only the use and attack keys, whereas Minecraft keeps every
     * mapping it defines in an array.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyUse, keyAttack));

    public synchronized void addKeyMapping(KeyMapping mapping) {
        keyMappings.add(mapping);
    }
}
