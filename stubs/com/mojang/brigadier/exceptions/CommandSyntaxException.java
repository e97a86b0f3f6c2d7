// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a parse or command failure with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }
    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Records no stack trace, whereas Brigadier passes ENABLE_COMMAND_STACK_TRACES here, which
        // is true by default.
        super(message.getString(), null, false, false);
        this.type = type; this.message = message; this.input = input; this.cursor = cursor;
    }

    @Override public String getMessage() {
        String m = message.getString();
        if (input != null && cursor >= 0) {
            int c = Math.min(input.length(), cursor);
            m += " at position " + cursor + ": " + (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
        }
        return m;
    }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
