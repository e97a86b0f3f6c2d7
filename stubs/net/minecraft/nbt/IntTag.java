// Stand-in for Minecraft's net.minecraft.nbt.IntTag: a int value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;
    /**
     * valueOf builds a new tag on each call; Minecraft caches small values.
     */
    IntTag(int v) { data = v; }
    /** valueOf */
    public static IntTag m_128679_(int v) { return new IntTag(v); }
    public void m_6434_(DataOutput out) throws IOException { out.writeInt(data); }
    public byte m_7060_() { return TAG_INT; }
    public IntTag m_6426_() { return this; }
    public long m_7046_() { return (long) data; }
    public int m_7047_() { return data; }
    public double m_7061_() { return data; }
    public Number m_8103_() { return data; }
    @Override public String toString() { return data + ""; }
}
