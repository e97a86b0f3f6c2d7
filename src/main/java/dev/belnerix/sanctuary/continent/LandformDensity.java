/*
 * Wraps LandformShape as a density function. Each evaluation finds or builds the column profile
 * for that x and z, then asks it for the density at the block's y. Positions outside a fixed box
 * return -1. Profiles sit in a small per-thread direct-mapped cache, so successive heights in one
 * column reuse one sample, and the detail function is evaluated once per column at y 0.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Density function over the landform sampler, bounded to the landform region. */
public final class LandformDensity implements DensityFunction {
    public static final KeyDispatchDataCodec<LandformDensity> CODEC =
        KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.f_208218_.fieldOf("detail").forGetter(f -> f.detail)
        ).apply(i, LandformDensity::new)));

    private final DensityFunction detail;
    /** Per-thread cache of column profiles, reused across heights of the same column. */
    private final ThreadLocal<Cache> cache = ThreadLocal.withInitial(Cache::new);

    private static final class Cache {
        /**
         * 1024 slots; columns that hash alike overwrite each other, and keys hold the full x/z
         * pair to tell them apart.
         */
        final long[] keys = new long[1024];
        final LandformShape.Profile[] profiles = new LandformShape.Profile[1024];
    }

    public LandformDensity(DensityFunction detail) { this.detail = detail; }

    @Override
    public double m_207386_(DensityFunction.FunctionContext context) {
        int x = context.m_207115_(), z = context.m_207113_();
        // Outside this x, z and y box the result is -1, the lowest value density can return.
        if (x < -1200 || x > 1200 || z < -1100 || z > 1100 || context.m_207114_() < 0 || context.m_207114_() > 360) return -1.0;
        // x fills the high 32 bits and z the low 32 bits, so each column has a distinct key.
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        // The hash mixes x and z before masking to a slot in 0..1023.
        int slot = (int) ((x * 73428767L ^ z * 912931L) >>> 2) & 1023;
        Cache c = cache.get();
        LandformShape.Profile profile = c.profiles[slot];
        // An empty slot or a different key is a miss; the profile is rebuilt and replaces the old
        // entry.
        if (profile == null || c.keys[slot] != key) {
            double detailValue = detail.m_207386_(new DensityFunction.SinglePointContext(x, 0, z));
            profile = LandformShape.sample(x, z, detailValue);
            c.keys[slot] = key;
            c.profiles[slot] = profile;
        }
        return profile.density(context.m_207114_());
    }

    @Override public void m_207362_(double[] values, DensityFunction.ContextProvider context) {
        context.m_207207_(values, this);
    }

    @Override public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
        // The new instance starts with its own empty cache.
        return visitor.m_214017_(new LandformDensity(detail.m_207456_(visitor)));
    }

    @Override public double m_207402_() { return -1.0; }
    @Override public double m_207401_() { return 1.0; }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
}
