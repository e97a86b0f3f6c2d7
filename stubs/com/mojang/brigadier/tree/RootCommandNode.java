// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode: the nameless root of a command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true); }
    @Override public String getName() { return ""; }
    @Override public String getUsageText() { return ""; }
    @Override public void parse(StringReader reader, CommandContextBuilder<S> context) {}
    @Override public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) { return Suggestions.empty(); }
    @Override public ArgumentBuilder<S, ?> createBuilder() { throw new IllegalStateException("Cannot convert root into a builder"); }
    @Override public String toString() { return "<root>"; }
}
