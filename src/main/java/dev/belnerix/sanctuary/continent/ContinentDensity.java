/*
 * Supplies a bounded density function for continent terrain. Inside a fixed box it turns each x/z
 * column into a ContinentShape profile, built from the wrapped detail function, and reads that
 * profile at the requested height. Outside the box it returns -1. Profiles are kept in a small
 * per-thread cache, so repeated samples of one column reuse the same profile.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class ContinentDensity implements DensityFunction {
    public static final KeyDispatchDataCodec<ContinentDensity> CODEC = KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.f_208218_.fieldOf("detail").forGetter(f -> f.detail)
    ).apply(i, ContinentDensity::new)));

    // Per-thread cache of column profiles, indexed by a hash of the packed x/z key.
    private static final class Cache {
        /**
         * Direct-mapped: each slot holds one column, and a new column that hashes to the same slot
         * simply replaces the old one.
         */
        final long[] keys = new long[1024];
        final ContinentShape.Profile[] profiles = new ContinentShape.Profile[1024];
    }

    private final DensityFunction detail;
    /**
     * ThreadLocal gives each thread its own arrays, so lookups and overwrites need no locking;
     * instances built by the visitor method start with their own empty cache.
     */
    private final ThreadLocal<Cache> cache = ThreadLocal.withInitial(Cache::new);

    public ContinentDensity(DensityFunction detail) {
        this.detail = detail;
    }

    @Override
    public double m_207386_(DensityFunction.FunctionContext context) {
        int x = context.m_207115_();
        int z = context.m_207113_();
        // Columns outside x -1200..1200 or z -1100..1100, and heights below 24 or above 352,
        // return the minimum value -1 without touching the cache.
        if (x < -1200 || x > 1200 || z < -1100 || z > 1100 || context.m_207114_() < 24 || context.m_207114_() > 352) return -1D;
        // Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
        // sign-extending over x, e.g. x=1, z=-1 gives 0x1FFFFFFFF instead of a value whose upper
        // bits are flipped.
        long key = ((long) x << 32) ^ ((long) z & 4294967295L);
        int slot = (int) (((long) x * 73428767L ^ (long) z * 912931L) >>> 2) & 1023;
        Cache c = cache.get();
        ContinentShape.Profile p = c.profiles[slot];
        // The null test is needed because the keys start at zero, which is also the packed key of
        // column (0, 0).
        if (p == null || c.keys[slot] != key) {
            // Detail is read once per column at height zero, so the cached profile depends only on
            // x and z.
            p = ContinentShape.sample(x, z, detail.m_207386_(new DensityFunction.SinglePointContext(x, 0, z)));
            c.keys[slot] = key;
            c.profiles[slot] = p;
        }
        return p.density(context.m_207114_());
    }

    @Override
    public void m_207362_(double[] values, DensityFunction.ContextProvider context) {
        // Array filling is delegated to the context provider, which is handed this function.
        context.m_207207_(values, this);
    }

    @Override
    public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
        // Rebuilds around the visited detail function and lets the visitor process the new
        // instance.
        return visitor.m_214017_(new ContinentDensity(detail.m_207456_(visitor)));
    }

    @Override public double m_207402_() { return -1D; }
    @Override public double m_207401_() { return 1D; }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
}
