// Stand-in for Minecraft's net.minecraft.nbt.StringTag: a string value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;
    private StringTag(String v) { data = v; }
    /** valueOf */
    public static StringTag m_129297_(String v) { return new StringTag(java.util.Objects.requireNonNull(v, "Null string not allowed")); }
    public void m_6434_(DataOutput out) throws IOException { out.writeUTF(data); }
    public byte m_7060_() { return TAG_STRING; }
    public StringTag m_6426_() { return this; }
    @Override public String m_7916_() { return data; }
    /**
     * Always double-quotes; Minecraft single-quotes text that holds a double quote but no single
     * quote.
     */
    @Override public String toString() { return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
}
