// Stand-in for Brigadier's com.mojang.brigadier.ImmutableStringReader: read-only view of a reader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
    default int getTotalLength() { return getString().length(); }
    int getRemainingLength();
    String getRemaining();
    boolean canRead(int length);
    boolean canRead();
    char peek();
}
