// Stand-in for Minecraft's net.minecraft.nbt.LongTag: a long value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;
    /**
     * valueOf builds a new tag on each call; Minecraft caches small values.
     */
    LongTag(long v) { data = v; }
    /** valueOf */
    public static LongTag m_128882_(long v) { return new LongTag(v); }
    public void m_6434_(DataOutput out) throws IOException { out.writeLong(data); }
    public byte m_7060_() { return TAG_LONG; }
    public LongTag m_6426_() { return this; }
    public long m_7046_() { return data; }
    public int m_7047_() { return (int) data; }
    public double m_7061_() { return data; }
    public Number m_8103_() { return data; }
    @Override public String toString() { return data + "L"; }
}
