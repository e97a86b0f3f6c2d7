// Stand-in for Minecraft's net.minecraft.nbt.Tag: a named-binary-tag value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
         TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12, TAG_ANY_NUMERIC = 99;

    /** write */ void m_6434_(DataOutput out) throws IOException;
    /** getId */ byte m_7060_();
    /** copy */ Tag m_6426_();
    /** getAsString */ default String m_7916_() { return toString(); }

    /** Reads the payload of a tag of the given type id. */
    static Tag read(byte id, DataInput in, int depth, NbtAccounter acc) throws IOException {
        // Throws IOException; Minecraft checks depth only when loading lists and compounds, and
        // throws RuntimeException.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        // Charges a flat 8 bytes per tag; Minecraft charges per-type amounts, so quotas trip at
        // other sizes.
        acc.m_6800_(8);
        switch (id) {
            case TAG_END: return EndTag.INSTANCE;
            case TAG_BYTE: return ByteTag.m_128266_(in.readByte());
            case TAG_SHORT: return ShortTag.m_129258_(in.readShort());
            case TAG_INT: return IntTag.m_128679_(in.readInt());
            case TAG_LONG: return LongTag.m_128882_(in.readLong());
            case TAG_FLOAT: return FloatTag.m_128566_(in.readFloat());
            case TAG_DOUBLE: return DoubleTag.m_128500_(in.readDouble());
            case TAG_BYTE_ARRAY: { byte[] b = new byte[in.readInt()]; acc.m_6800_(b.length); in.readFully(b); return new ByteArrayTag(b); }
            case TAG_STRING: { String s = in.readUTF(); acc.m_6800_(2L * s.length()); return StringTag.m_129297_(s); }
            case TAG_LIST: {
                byte type = in.readByte(); int n = in.readInt(); ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(type, in, depth + 1, acc));
                return list;
            }
            case TAG_COMPOUND: {
                CompoundTag c = new CompoundTag(); byte t;
                while ((t = in.readByte()) != TAG_END) { String k = in.readUTF(); c.m_128365_(k, read(t, in, depth + 1, acc)); }
                return c;
            }
            case TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; acc.m_6800_(4L * a.length); for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; acc.m_6800_(8L * a.length); for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Invalid tag id: " + id);
        }
    }
}
