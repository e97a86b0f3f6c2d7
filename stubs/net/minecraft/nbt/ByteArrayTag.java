// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: a byte[] tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag extends CollectionTag<Tag> {
    private byte[] data;
    public ByteArrayTag(byte[] v) { data = v; }
    public void m_6434_(DataOutput out) throws IOException { out.writeInt(data.length); for (byte v : data) out.writeByte(v); }
    public byte m_7060_() { return TAG_BYTE_ARRAY; }
    public byte m_7264_() { return TAG_BYTE; }
    public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }
    @Override public Tag get(int i) { return ByteTag.m_128266_(data[i]); }
    @Override public int size() { return data.length; }
    /**
     * Elements print bare, as [B;1,2]; Minecraft suffixes each with B, as [B;1B,2B].
     */
    @Override public String toString() { return "[B;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
