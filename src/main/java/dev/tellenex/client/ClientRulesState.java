package dev.tellenex.client;

import dev.tellenex.network.RulesStatePayload;

/** The server rules this client must follow, from the last rules_state payload. */
public final class ClientRulesState {
    /**
     * Null before the first payload and after reset, which hides nothing.
     */
    private static RulesStatePayload current;

    private ClientRulesState() {
    }

    public static void apply(RulesStatePayload payload) {
        current = payload;
    }

    public static void reset() {
        current = null;
    }

    /**
     * Coordinates are hidden when the server turns them off, except for moderators.
     */
    public static boolean hideCoordinates() {
        RulesStatePayload rules = current;
        return rules != null && !rules.showCoordinates() && !rules.moderatorBypass();
    }
}
