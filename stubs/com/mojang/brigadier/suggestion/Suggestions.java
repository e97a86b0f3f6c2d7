// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: completions for one span.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) { this.range = range; this.suggestions = suggestions; }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /** Merges several suggestion lists over the union of their spans. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        if (input.isEmpty()) return EMPTY;
        if (input.size() == 1) return input.iterator().next();
        Set<Suggestion> all = new LinkedHashSet<>();
        for (Suggestions s : input) all.addAll(s.getList());
        return create(command, all);
    }
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) { start = Math.min(s.getRange().getStart(), start); end = Math.max(s.getRange().getEnd(), end); }
        StringRange range = new StringRange(start, end);
        Set<Suggestion> texts = new LinkedHashSet<>();
        for (Suggestion s : suggestions) texts.add(new Suggestion(range, command.substring(range.getStart(), s.getRange().getStart()) + s.getText() + command.substring(s.getRange().getEnd(), range.getEnd()), s.getTooltip()));
        List<Suggestion> sorted = new ArrayList<>(texts);
        // Sorts by text with case counting, unlike Brigadier, which sorts the merged list ignoring
        // case.
        sorted.sort(null);
        return new Suggestions(range, sorted);
    }
    @Override public String toString() { return "Suggestions{range=" + range + ", suggestions=" + suggestions + "}"; }
}
