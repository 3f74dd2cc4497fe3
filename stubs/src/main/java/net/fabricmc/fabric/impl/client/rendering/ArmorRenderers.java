// Stand-in for Fabric API's armour renderer registry: one renderer factory per item.
package net.fabricmc.fabric.impl.client.rendering;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.minecraft.world.item.Item;

public final class ArmorRenderers {
    private static final Map<Item, ArmorRenderer.Factory> FACTORIES = new HashMap<>();

    private ArmorRenderers() {
    }

    public static synchronized void register(Item item, ArmorRenderer.Factory factory) {
        if (FACTORIES.putIfAbsent(item, factory) != null) {
            throw new IllegalArgumentException("Custom armor renderer already exists for " + item);
        }
    }
}
