/*
 * Declares and registers five boolean game rules under the mod's namespace, and combines two of
 * them with the matching vanilla rules. Registration happens as a side effect of static field
 * initialization, which register triggers by loading the class.
 */
package dev.tellenex.rules;

import dev.tellenex.Tellenex;

import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRules;

public final class TellenexGameRules {
    /**
     * The defaults are true for the four visibility rules and false for invisible item frames,
     * which are the same values RulesPreset.VANILLA writes.
     */
    public static final GameRule<Boolean> SHOW_COORDINATES = booleanRule(
            "show_coordinates", true, GameRuleCategory.PLAYER);
    public static final GameRule<Boolean> SHOW_NAME_TAGS = booleanRule(
            "show_name_tags", true, GameRuleCategory.PLAYER);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = booleanRule(
            "show_death_messages", true, GameRuleCategory.CHAT);
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = booleanRule(
            "announce_advancements", true, GameRuleCategory.CHAT);
    public static final GameRule<Boolean> INVISIBLE_ITEM_FRAMES = booleanRule(
            "invisible_item_frames", false, GameRuleCategory.MISC);

    private TellenexGameRules() {
    }

    public static void register() {
        // Calling this forces the rule fields above to initialize and register.
    }

    /**
     * Death messages appear only when both the vanilla rule and this mod's rule are on, so turning
     * off either one suppresses them.
     */
    public static boolean showDeathMessages(GameRules rules) {
        return rules.get(GameRules.SHOW_DEATH_MESSAGES) && rules.get(SHOW_DEATH_MESSAGES);
    }

    /**
     * Advancement announcements use the same both-must-be-on rule, so vanilla true with the mod's
     * rule false gives false.
     */
    public static boolean announceAdvancements(GameRules rules) {
        return rules.get(GameRules.SHOW_ADVANCEMENT_MESSAGES) && rules.get(ANNOUNCE_ADVANCEMENTS);
    }

    /**
     * The id is namespaced through Tellenex.id, so each path must be unique.
     */
    private static GameRule<Boolean> booleanRule(String path, boolean defaultValue, GameRuleCategory category) {
        return GameRuleBuilder.forBoolean(defaultValue)
                .category(category)
                .buildAndRegister(Tellenex.id(path));
    }
}
