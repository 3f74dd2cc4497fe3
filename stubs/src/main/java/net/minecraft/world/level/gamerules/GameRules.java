// Stand-in for Minecraft's GameRules: the values of the game rules of a server (unset rules give their default).
package net.minecraft.world.level.gamerules;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.gamerule.v1.GameRuleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

public final class GameRules {
    public static final GameRule<Boolean> SPAWN_MOBS = vanilla("spawn_mobs", GameRuleCategory.SPAWNING, true);
    public static final GameRule<Boolean> SPAWN_MONSTERS = vanilla("spawn_monsters", GameRuleCategory.SPAWNING, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = vanilla("keep_inventory", GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = vanilla("show_death_messages", GameRuleCategory.CHAT, true);
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = vanilla("show_advancement_messages", GameRuleCategory.CHAT, true);

    private final Map<GameRule<?>, Object> values = new LinkedHashMap<>();
    /** Saved values by rule id, taken up when the rule is first read. */
    private final Map<String, Object> saved = new LinkedHashMap<>();

    private static GameRule<Boolean> vanilla(String path, GameRuleCategory category, boolean defaultValue) {
        return new GameRule<>(Identifier.withDefaultNamespace(path), category, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        if (value == null) {
            value = saved.remove(rule.id().toString());
            if (value != null && value.getClass() == rule.defaultValue().getClass()) {
                values.put(rule, value);
            } else {
                value = null;
            }
        }
        return value == null ? rule.defaultValue() : (T) value;
    }

    /** Sets the rule; a changed value is announced to the rule's change callbacks. */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        T previous = get(rule);
        values.put(rule, value);
        if (!Objects.equals(previous, value)) {
            GameRuleEvents.changeCallback(rule).invoker().onChange(value, server);
        }
    }

    /** Rule values that were set, by rule id, for saving. */
    public Map<String, Object> snapshot() {
        Map<String, Object> copy = new LinkedHashMap<>(saved);
        values.forEach((rule, value) -> copy.put(rule.id().toString(), value));
        return copy;
    }

    /** Takes saved values by rule id (not announced). */
    public void restore(Map<String, Object> savedValues) {
        saved.putAll(savedValues);
    }
}
