// Stand-in for Brigadier's com.mojang.brigadier.context.StringRange: a [start, end) span of the input.
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
    public static StringRange at(int pos) { return new StringRange(pos, pos); }
    public static StringRange between(int start, int end) { return new StringRange(start, end); }
    public int getStart() { return start; }
    public int getEnd() { return end; }
    public String get(String s) { return s.substring(start, end); }
    public boolean isEmpty() { return start == end; }
}
