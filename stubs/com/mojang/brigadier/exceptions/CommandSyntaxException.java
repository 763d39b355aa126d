// Stand-in for Brigadier (com.mojang:brigadier), which no registry here serves: a command error, optionally pointing into the input.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_CHARS = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    /**
     * These constructors take only the message, where Brigadier's also take the
     * CommandExceptionType.
     */
    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null || cursor < 0) {
            return text;
        }
        int end = Math.min(input.length(), cursor);
        String before = (end > CONTEXT_CHARS ? "..." : "") + input.substring(Math.max(0, end - CONTEXT_CHARS), end);
        return text + " at position " + cursor + ": " + before + "<--[HERE]";
    }
}
