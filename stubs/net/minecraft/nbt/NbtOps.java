// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    /** INSTANCE */ public static final NbtOps f_128958_ = new NbtOps();
    protected NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }
    public Tag createNumeric(Number n) { return DoubleTag.m_128500_(n.doubleValue()); }
    @Override public Tag createInt(int v) { return IntTag.m_128679_(v); }
    @Override public Tag createLong(long v) { return LongTag.m_128882_(v); }
    @Override public Tag createFloat(float v) { return FloatTag.m_128566_(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.m_128500_(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.m_128273_(v); }
    public Tag createString(String s) { return StringTag.m_129297_(s); }
    public Tag createList(Stream<Tag> values) { ListTag l = new ListTag(); values.forEach(l::add); return l; }
    public Tag createMap(Map<String, Tag> entries) { CompoundTag c = new CompoundTag(); entries.forEach(c::m_128365_); return c; }
    public DataResult<Number> getNumberValue(Tag in) { return in instanceof NumericTag n ? DataResult.success(n.m_8103_()) : DataResult.error(() -> "Not a number: " + in); }
    public DataResult<String> getStringValue(Tag in) { return in instanceof StringTag s ? DataResult.success(s.m_7916_()) : DataResult.error(() -> "Not a string: " + in); }
    public DataResult<Stream<Tag>> getStream(Tag in) { return in instanceof CollectionTag<?> c ? DataResult.success(c.stream().map(t -> (Tag) t)) : DataResult.error(() -> "Not a list: " + in); }
    public DataResult<Map<String, Tag>> getMapEntries(Tag in) {
        if (in == EndTag.INSTANCE) return DataResult.success(Map.of());
        if (!(in instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + in);
        Map<String, Tag> m = new LinkedHashMap<>(); for (String k : c.m_128431_()) m.put(k, c.m_128423_(k));
        return DataResult.success(m);
    }
}
