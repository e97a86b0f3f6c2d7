// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: a short value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;
    /**
     * valueOf builds a new tag on each call; Minecraft caches small values.
     */
    ShortTag(short v) { data = v; }
    /** valueOf */
    public static ShortTag m_129258_(short v) { return new ShortTag(v); }
    public void m_6434_(DataOutput out) throws IOException { out.writeShort(data); }
    public byte m_7060_() { return TAG_SHORT; }
    public ShortTag m_6426_() { return this; }
    public long m_7046_() { return (long) data; }
    public int m_7047_() { return (int) data; }
    public double m_7061_() { return data; }
    public Number m_8103_() { return data; }
    @Override public String toString() { return data + "s"; }
}
