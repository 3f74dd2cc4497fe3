// Stand-in for Fabric API's GameRuleEvents: one change event per game rule, fired when its value changes.
package net.fabricmc.fabric.api.gamerule.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRule;

public final class GameRuleEvents {
    private static final Map<GameRule<?>, Event<?>> CHANGE_CALLBACKS = new ConcurrentHashMap<>();

    private GameRuleEvents() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Event<ChangeCallback<T>> changeCallback(GameRule<T> rule) {
        return (Event<ChangeCallback<T>>) CHANGE_CALLBACKS.computeIfAbsent(rule, ignored -> GameRuleEvents.<T>create());
    }

    @SuppressWarnings("unchecked")
    private static <T> Event<ChangeCallback<T>> create() {
        return EventFactory.createArrayBacked(ChangeCallback.class, listeners -> (value, server) -> {
            for (ChangeCallback<T> listener : (ChangeCallback<T>[]) listeners) {
                listener.onChange(value, server);
            }
        });
    }

    @FunctionalInterface
    public interface ChangeCallback<T> {
        void onChange(T value, MinecraftServer server);
    }
}
