/*
 * Builds terrain density from per-column profiles. Inside x ±1200, z ±1100 and y 0 to 384, it
 * makes an AlpineShape profile from x, z and the detail function read at y 0, then asks that
 * profile for the density at the context's y. Outside that box the result is -1. Profiles sit in a
 * 1024-slot table per thread, so a column is sampled once and its y values reuse the profile.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Alpine density function; column profiles are cached per thread by x/z. */
public final class AlpineDensity implements DensityFunction {
    public static final KeyDispatchDataCodec<AlpineDensity> CODEC = KeyDispatchDataCodec.m_216238_(
            RecordCodecBuilder.mapCodec(i -> i.group(DensityFunction.f_208218_.fieldOf("detail").forGetter(f -> f.detail)).apply(i, AlpineDensity::new)));
    private final DensityFunction detail;
    /**
     * Each thread owns its table, so slots are written without locking.
     */
    private final ThreadLocal<Cache> cache = ThreadLocal.withInitial(Cache::new);

    private static final class Cache {
        final long[] keys = new long[1024];
        final AlpineShape.Profile[] profiles = new AlpineShape.Profile[1024];
    }

    public AlpineDensity(DensityFunction detail) { this.detail = detail; }

    @Override
    public double m_207386_(FunctionContext context) {
        int x = context.m_207115_(), z = context.m_207113_();
        if (x < -1200 || x > 1200 || z < -1100 || z > 1100 || context.m_207114_() < 0 || context.m_207114_() > 384) return -1.0D;
        // x fills the high 32 bits and z the masked low 32, so distinct columns never share a key;
        // the slot hash only picks where to look.
        long key = (((long)x) << 32) ^ (z & 0xFFFFFFFFL);
        int slot = (int)((x * 73428767L ^ z * 912931L) >>> 2) & 1023;
        Cache entry = cache.get();
        AlpineShape.Profile profile = entry.profiles[slot];
        if (profile == null || entry.keys[slot] != key) {
            // A colliding column simply replaces the slot; reading detail at y 0 makes the profile
            // the same for every y.
            profile = AlpineShape.sample(x, z, detail.m_207386_(new SinglePointContext(x, 0, z)));
            entry.keys[slot] = key; entry.profiles[slot] = profile;
        }
        return profile.density(context.m_207114_());
    }
    @Override public void m_207362_(double[] values, ContextProvider context) { context.m_207207_(values, this); }
    @Override public DensityFunction m_207456_(Visitor visitor) { return visitor.m_214017_(new AlpineDensity(detail.m_207456_(visitor))); }
    @Override public double m_207402_() { return -1.0D; }
    @Override public double m_207401_() { return 1.0D; }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
}
