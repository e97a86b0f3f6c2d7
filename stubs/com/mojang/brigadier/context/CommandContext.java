// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: source, parsed arguments and command of one run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final List<ParsedCommandNode<S>> nodes;
    private final StringRange range;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command, List<ParsedCommandNode<S>> nodes, StringRange range) {
        this.source = source; this.input = input; this.arguments = arguments; this.command = command; this.nodes = nodes; this.range = range;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public StringRange getRange() { return range; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> a = arguments.get(name);
        if (a == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object r = a.getResult();
        if (clazz.isInstance(r) || (clazz.isPrimitive() && r != null && wrap(clazz).isInstance(r))) return (V) r;
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + r.getClass().getSimpleName() + ", not " + clazz);
    }
    /**
     * Only int, double, float, long and boolean are mapped to wrapper classes. Other primitives,
     * such as short.class, come back unchanged, so getArgument always throws for them here.
     * Brigadier maps every primitive type.
     */
    private static Class<?> wrap(Class<?> p) {
        return p == int.class ? Integer.class : p == double.class ? Double.class : p == float.class ? Float.class : p == long.class ? Long.class : p == boolean.class ? Boolean.class : p;
    }
}
