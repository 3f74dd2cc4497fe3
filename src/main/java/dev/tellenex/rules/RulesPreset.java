package dev.tellenex.rules;

/**
 * Constructor arguments are in the order coordinates, name tags, death messages, advancements,
 * invisible item frames. SEASON hides all of these and makes frames invisible. VANILLA matches the
 * defaults declared in TellenexGameRules.
 */
public enum RulesPreset {
    SEASON(false, false, false, false, true),
    VANILLA(true, true, true, true, false);

    private final boolean showCoordinates;
    private final boolean showNameTags;
    private final boolean showDeathMessages;
    private final boolean announceAdvancements;
    private final boolean invisibleItemFrames;

    RulesPreset(boolean showCoordinates, boolean showNameTags, boolean showDeathMessages,
            boolean announceAdvancements, boolean invisibleItemFrames) {
        this.showCoordinates = showCoordinates;
        this.showNameTags = showNameTags;
        this.showDeathMessages = showDeathMessages;
        this.announceAdvancements = announceAdvancements;
        this.invisibleItemFrames = invisibleItemFrames;
    }

    public boolean showCoordinates() {
        return this.showCoordinates;
    }

    public boolean showNameTags() {
        return this.showNameTags;
    }

    public boolean showDeathMessages() {
        return this.showDeathMessages;
    }

    public boolean announceAdvancements() {
        return this.announceAdvancements;
    }

    public boolean invisibleItemFrames() {
        return this.invisibleItemFrames;
    }
}
