// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: a byte value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;
    /**
     * valueOf builds a new tag on each call; Minecraft returns shared cached instances.
     */
    ByteTag(byte v) { data = v; }
    /** valueOf */
    public static ByteTag m_128266_(byte v) { return new ByteTag(v); }
    /** valueOf(boolean) */
    public static ByteTag m_128273_(boolean v) { return new ByteTag((byte) (v ? 1 : 0)); }
    public void m_6434_(DataOutput out) throws IOException { out.writeByte(data); }
    public byte m_7060_() { return TAG_BYTE; }
    public ByteTag m_6426_() { return this; }
    public long m_7046_() { return (long) data; }
    public int m_7047_() { return (int) data; }
    public double m_7061_() { return data; }
    public Number m_8103_() { return data; }
    @Override public String toString() { return data + "b"; }
}
