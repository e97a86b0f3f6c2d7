/*
 * Density function that answers each block from a CrownShape profile of its column. Profiles are
 * kept in a per-thread table so that the many y samples of one column reuse a single sample call.
 * On each cache miss the detail child is evaluated at y 0 and passed to CrownShape.sample.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Density of the crown continent, caching the sampled column profiles per thread. */
public final class CrownDensity implements DensityFunction {
    public static final KeyDispatchDataCodec<CrownDensity> CODEC =
            KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(instance ->
            instance.group(DensityFunction.f_208218_.fieldOf("detail")
                    .forGetter(function -> function.detail)).apply(instance, CrownDensity::new)));
    /**
     * Each thread gets its own Cache, so threads never share slots.
     */
    private final DensityFunction detail; private final ThreadLocal<Cache> cache = ThreadLocal.withInitial(Cache::new);
    private static final class Cache { final long[] keys = new long[1024]; final CrownShape.Profile[] profiles = new CrownShape.Profile[1024]; }

    public CrownDensity(DensityFunction detail) { this.detail = detail; }
    @Override public double m_207386_(FunctionContext context) {
        int x = context.m_207115_(), z = context.m_207113_();
        // Outside x -1200..1200, z -1100..1100 or y 0..384 the value is -1 without touching the
        // cache.
        if (x < -1200 || x > 1200 || z < -1100 || z > 1100 || context.m_207114_() < 0 || context.m_207114_() > 384) return -1;
        // x goes into the high 32 bits and z into the low 32, so the key is unique per column. The
        // slot hash can collide, and a collision just overwrites the slot.
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        int slot = (int) ((x * 73428767L ^ z * 912931L) >>> 2) & 1023;
        Cache store = cache.get(); CrownShape.Profile result = store.profiles[slot];
        if (result == null || store.keys[slot] != key) {
            result = CrownShape.sample(x, z, detail.m_207386_(new SinglePointContext(x, 0, z)));
            store.keys[slot] = key; store.profiles[slot] = result;
        }
        return result.density(context.m_207114_());
    }
    @Override public void m_207362_(double[] values, ContextProvider context) { context.m_207207_(values, this); }
    @Override public DensityFunction m_207456_(Visitor visitor) { return visitor.m_214017_(new CrownDensity(detail.m_207456_(visitor))); }
    @Override public double m_207402_() { return -1; }
    @Override public double m_207401_() { return 1; }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
}
