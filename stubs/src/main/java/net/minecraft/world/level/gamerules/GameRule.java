// Stand-in for Minecraft's GameRule: a named game rule with its category and default value.
package net.minecraft.world.level.gamerules;

import net.minecraft.resources.Identifier;

public final class GameRule<T> {
    private final Identifier id;
    private final GameRuleCategory category;
    private final T defaultValue;

    public GameRule(Identifier id, GameRuleCategory category, T defaultValue) {
        this.id = id;
        this.category = category;
        this.defaultValue = defaultValue;
    }

    public Identifier id() { return id; }

    public GameRuleCategory category() { return category; }

    public T defaultValue() { return defaultValue; }

    @Override
    public String toString() { return "GameRule{" + id + "}"; }
}
