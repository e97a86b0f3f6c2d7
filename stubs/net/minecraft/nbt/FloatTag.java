// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: a float value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;
    FloatTag(float v) { data = v; }
    /** valueOf */
    public static FloatTag m_128566_(float v) { return new FloatTag(v); }
    public void m_6434_(DataOutput out) throws IOException { out.writeFloat(data); }
    public byte m_7060_() { return TAG_FLOAT; }
    public FloatTag m_6426_() { return this; }
    /**
     * Truncates, so -1.5 gives -1; Minecraft floors its long and int reads, giving -2.
     */
    public long m_7046_() { return (long) data; }
    public int m_7047_() { return (int) data; }
    public double m_7061_() { return data; }
    public Number m_8103_() { return data; }
    @Override public String toString() { return data + "f"; }
}
