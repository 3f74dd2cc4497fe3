// Stand-in for Brigadier's CommandSyntaxException: a readable error with the place in the typed line.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then the position and up to ten characters before it when the line is known. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int start = Math.max(0, cursor - CONTEXT_AMOUNT);
        String context = (start > 0 ? "..." : "") + input.substring(start, Math.min(cursor, input.length()));
        return rawMessage + " at position " + cursor + ": " + context + "<--[HERE]";
    }
}
