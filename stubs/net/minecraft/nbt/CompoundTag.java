// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: string-keyed map of tags with typed getters.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new HashMap<>()); }
    protected CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_()); out.writeUTF(e.getKey()); e.getValue().m_6434_(out);
        }
        out.writeByte(TAG_END);
    }
    public byte m_7060_() { return TAG_COMPOUND; }
    public CompoundTag m_6426_() { Map<String, Tag> m = new HashMap<>(); tags.forEach((k, v) -> m.put(k, v.m_6426_())); return new CompoundTag(m); }

    /** put */ public Tag m_128365_(String k, Tag v) { return tags.put(k, java.util.Objects.requireNonNull(v, () -> "Invalid null NBT value with key " + k)); }
    /** putByte */ public void m_128344_(String k, byte v) { tags.put(k, ByteTag.m_128266_(v)); }
    /** putShort */ public void m_128376_(String k, short v) { tags.put(k, ShortTag.m_129258_(v)); }
    /** putInt */ public void m_128405_(String k, int v) { tags.put(k, IntTag.m_128679_(v)); }
    /** putLong */ public void m_128356_(String k, long v) { tags.put(k, LongTag.m_128882_(v)); }
    /** putUUID */ public void m_128362_(String k, UUID v) { tags.put(k, NbtUtils.m_129226_(v)); }
    /** putFloat */ public void m_128350_(String k, float v) { tags.put(k, FloatTag.m_128566_(v)); }
    /** putDouble */ public void m_128347_(String k, double v) { tags.put(k, DoubleTag.m_128500_(v)); }
    /** putString */ public void m_128359_(String k, String v) { tags.put(k, StringTag.m_129297_(v)); }
    /** putIntArray */ public void m_128385_(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }
    /** putLongArray */ public void m_128388_(String k, long[] v) { tags.put(k, new LongArrayTag(v)); }
    /** putBoolean */ public void m_128379_(String k, boolean v) { tags.put(k, ByteTag.m_128273_(v)); }

    /** get */ public Tag m_128423_(String k) { return tags.get(k); }
    /** getTagType */ public byte m_128435_(String k) { Tag t = tags.get(k); return t == null ? TAG_END : t.m_7060_(); }
    /** contains */ public boolean m_128441_(String k) { return tags.containsKey(k); }
    /** contains(key, type) */
    public boolean m_128425_(String k, int type) {
        int id = m_128435_(k);
        return id == type || (type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE);
    }
    /** hasUUID */ public boolean m_128403_(String k) { Tag t = tags.get(k); return t instanceof IntArrayTag a && a.size() == 4; }

    private NumericTag num(String k) { return tags.get(k) instanceof NumericTag n ? n : null; }
    /** getByte */ public byte m_128445_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7063_(); }
    /** getShort */ public short m_128448_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7053_(); }
    /** getInt */ public int m_128451_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7047_(); }
    /** getLong */ public long m_128454_(String k) { NumericTag n = num(k); return n == null ? 0L : n.m_7046_(); }
    /** getFloat */ public float m_128457_(String k) { NumericTag n = num(k); return n == null ? 0F : n.m_7057_(); }
    /** getDouble */ public double m_128459_(String k) { NumericTag n = num(k); return n == null ? 0D : n.m_7061_(); }
    /** getBoolean */ public boolean m_128471_(String k) { return m_128445_(k) != 0; }
    /** getUUID */ public UUID m_128342_(String k) { return NbtUtils.m_129233_(tags.get(k)); }
    /** getString */ public String m_128461_(String k) { return tags.get(k) instanceof StringTag s ? s.m_7916_() : ""; }
    /** getIntArray */ public int[] m_128465_(String k) { return tags.get(k) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }
    /** getLongArray */ public long[] m_128467_(String k) { return tags.get(k) instanceof LongArrayTag a ? a.m_128851_() : new long[0]; }
    /** getCompound */ public CompoundTag m_128469_(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getList */
    public ListTag m_128437_(String k, int type) {
        if (tags.get(k) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }
    /** remove */ public void m_128473_(String k) { tags.remove(k); }
    /** getAllKeys */ public Set<String> m_128431_() { return tags.keySet(); }
    /** size */ public int m_128440_() { return tags.size(); }
    /** isEmpty */ public boolean m_128456_() { return tags.isEmpty(); }
    /** merge */
    public CompoundTag m_128391_(CompoundTag other) {
        for (String k : other.tags.keySet()) {
            Tag t = other.tags.get(k);
            if (t instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(k, t.m_6426_());
        }
        return this;
    }

    /**
     * Keys print in hash-map order and are never quoted; Minecraft sorts the keys and quotes any
     * key with characters outside its plain-key set.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) { if (b.length() > 1) b.append(','); b.append(e.getKey()).append(':').append(e.getValue()); }
        return b.append('}').toString();
    }
    @Override public boolean equals(Object o) { return this == o || (o instanceof CompoundTag c && c.tags.equals(tags)); }
    @Override public int hashCode() { return tags.hashCode(); }
}
