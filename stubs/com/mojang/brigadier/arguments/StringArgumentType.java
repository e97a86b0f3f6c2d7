// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: word / quotable / greedy string argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final StringType type;
    private StringArgumentType(StringType type) { this.type = type; }
    /**
     * This stub has no factory for QUOTABLE_PHRASE, unlike Brigadier's string(). So none of its
     * factories reaches the readString branch in parse.
     */
    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }
    public StringType getType() { return type; }
    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (type) {
            case GREEDY_PHRASE -> { String t = reader.getRemaining(); reader.setCursor(reader.getString().length()); yield t; }
            case SINGLE_WORD -> reader.readUnquotedString();
            default -> reader.readString();
        };
    }
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }
}
