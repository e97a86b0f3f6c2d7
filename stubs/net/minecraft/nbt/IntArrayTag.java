// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: a int[] tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag extends CollectionTag<Tag> {
    private int[] data;
    public IntArrayTag(int[] v) { data = v; }
    /** getAsArray */
    public int[] m_128648_() { return data; }
    public void m_6434_(DataOutput out) throws IOException { out.writeInt(data.length); for (int v : data) out.writeInt(v); }
    public byte m_7060_() { return TAG_INT_ARRAY; }
    public byte m_7264_() { return TAG_INT; }
    public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }
    @Override public Tag get(int i) { return IntTag.m_128679_(data[i]); }
    @Override public int size() { return data.length; }
    @Override public String toString() { return "[I;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
