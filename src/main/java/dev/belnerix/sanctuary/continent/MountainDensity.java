/*
 * Density function that evaluates a per-column MountainShape profile, returning -1 outside a fixed
 * box of x, z and height. Profiles are built once per column from the detail function sampled at
 * height 0 and kept in a per-thread cache, so repeated height queries on one column reuse them.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class MountainDensity implements DensityFunction {
    public static final KeyDispatchDataCodec<MountainDensity> CODEC = KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(i -> i.group(
        DensityFunction.f_208218_.fieldOf("detail").forGetter(f -> f.detail)).apply(i, MountainDensity::new)));
    private final DensityFunction detail;
    /** Thread-local, direct-mapped 1024-entry cache of column profiles, keyed by x and z. */
    private final ThreadLocal<Cache> cache = ThreadLocal.withInitial(Cache::new);
    public MountainDensity(DensityFunction detail) { this.detail = detail; }

    private static final class Cache {
        final long[] keys = new long[1024];
        final MountainShape.Profile[] profiles = new MountainShape.Profile[1024];
    }

    @Override public double m_207386_(FunctionContext c) {
        int x = c.m_207115_(), z = c.m_207113_();
        // Outside the continental bounds the massif is absent.
        if (x < -1200 || x > 1200 || z < -1100 || z > 1100 || c.m_207114_() < 0 || c.m_207114_() > 360) return -1;
        // x in the high 32 bits and z in the low 32 make the key distinct per column; the slot
        // hash only picks one of 1024 entries, so columns sharing a slot evict each other.
        long key = ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
        int slot = (int) (((x * 73428767L) ^ (z * 912931L)) >>> 2) & 1023; Cache store = cache.get();
        MountainShape.Profile profile = store.profiles[slot];
        if (profile == null || store.keys[slot] != key) {
            // Detail is read once per column at height 0, so it varies only with x and z.
            double cappedDetail = detail.m_207386_(new SinglePointContext(x, 0, z));
            profile = MountainShape.sample(x, z, cappedDetail); store.keys[slot] = key; store.profiles[slot] = profile;
        }
        return profile.density(c.m_207114_());
    }
    @Override public void m_207362_(double[] values, ContextProvider context) { context.m_207207_(values, this); }
    /**
     * Rebuilds around the visited detail function so the visitor receives a new instance wrapping
     * the transformed input.
     */
    @Override public DensityFunction m_207456_(Visitor v) { return v.m_214017_(new MountainDensity(detail.m_207456_(v))); }
    @Override public double m_207402_() { return -1; }
    @Override public double m_207401_() { return 1; }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
}
