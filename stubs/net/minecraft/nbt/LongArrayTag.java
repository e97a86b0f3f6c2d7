// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: a long[] tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag extends CollectionTag<Tag> {
    private long[] data;
    public LongArrayTag(long[] v) { data = v; }
    /** getAsArray */
    public long[] m_128851_() { return data; }
    public void m_6434_(DataOutput out) throws IOException { out.writeInt(data.length); for (long v : data) out.writeLong(v); }
    public byte m_7060_() { return TAG_LONG_ARRAY; }
    public byte m_7264_() { return TAG_LONG; }
    public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }
    @Override public Tag get(int i) { return LongTag.m_128882_(data[i]); }
    @Override public int size() { return data.length; }
    /**
     * Elements print bare, as [L;1,2]; Minecraft suffixes each with L, as [L;1L,2L].
     */
    @Override public String toString() { return "[L;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
