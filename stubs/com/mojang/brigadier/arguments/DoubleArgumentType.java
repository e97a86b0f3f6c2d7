// Stand-in for Brigadier's com.mojang.brigadier.arguments.DoubleArgumentType: bounded double argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum, maximum;
    private DoubleArgumentType(double minimum, double maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }
    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, Double.class); }
    @Override public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor(); double v = reader.readDouble();
        // Only the minimum goes into the message. Brigadier's double-too-low error also reports
        // the value that was found.
        if (v < minimum) { reader.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooLow().createWithContext(reader, minimum); }
        if (v > maximum) { reader.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooHigh().createWithContext(reader, maximum); }
        return v;
    }
}
