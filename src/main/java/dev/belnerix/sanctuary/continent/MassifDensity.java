/*
 * Implements a terrain density function bounded to a fixed box around the massif. Inside the box
 * it builds one `MassifShape` profile per x/z column from a single sample of the wrapped detail
 * function. It then answers each y from that profile. Profiles are memoised in a per-thread,
 * direct-mapped cache of 1024 slots.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class MassifDensity implements DensityFunction {
    public static final KeyDispatchDataCodec<MassifDensity> CODEC = KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(instance -> instance.group(DensityFunction.f_208218_.fieldOf("detail").forGetter(density -> density.detail)).apply(instance, MassifDensity::new)));
    private final DensityFunction detail;
    /**
     * The cache is per thread because its arrays are mutated without synchronisation.
     */
    private final ThreadLocal<Cache> cache = ThreadLocal.withInitial(Cache::new);

    public MassifDensity(DensityFunction detail) {
        this.detail = detail;
    }

    @Override
    public double m_207386_(DensityFunction.FunctionContext context) {
        int x = context.m_207115_();
        int z = context.m_207113_();
        // Outside x ±1200, z ±1100 and y -288..384 the result is -1, which is the declared
        // minimum.
        if (x < -1200 || x > 1200 || z < -1100 || z > 1100 || context.m_207114_() < -288 || context.m_207114_() > 384) {
            return -1.0;
        }
        // Per-thread column cache keyed by packed x/z
        long key = (long)x << 32 ^ (long)z & 0xFFFFFFFFL;
        // The hash gives a slot from 0 to 1023. A colliding column simply overwrites the slot, and
        // the full key check below detects that.
        int index = (int)((x * 73428767L ^ z * 912931L) >>> 2) & 0x3FF;
        Cache value = this.cache.get();
        MassifShape.Profile profile = value.profiles[index];
        if (profile == null || value.keys[index] != key) {
            // Detail is sampled once per column at y=0, so any vertical variation in it is
            // ignored.
            double detailValue = this.detail.m_207386_(new DensityFunction.SinglePointContext(x, 0, z));
            profile = MassifShape.sample(x, z, detailValue);
            value.keys[index] = key;
            value.profiles[index] = profile;
        }
        return profile.density(context.m_207114_());
    }

    public void m_207362_(double[] values, DensityFunction.ContextProvider context) {
        context.m_207207_(values, this);
    }

    @Override
    public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
        // The rebuilt instance wraps the visited detail and starts with its own empty cache.
        return visitor.m_214017_(new MassifDensity(this.detail.m_207456_(visitor)));
    }

    public double m_207402_() {
        return -1.0;
    }

    public double m_207401_() {
        return 1.0;
    }

    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return CODEC;
    }

    private static final class Cache {
        final long[] keys = new long[1024];
        final MassifShape.Profile[] profiles = new MassifShape.Profile[1024];

        private Cache() {
        }
    }
}
