// Stand-in for Minecraft's net.minecraft.util.RandomSource: seeded pseudo-random source (java.util.Random inside).
package net.minecraft.util;

import java.util.Random;

/**
 * Every source wraps java.util.Random, including create() without a seed, where vanilla uses its
 * own generator classes.
 */
public interface RandomSource {
    /** create() */
    static RandomSource m_216327_() { return new Impl(new Random().nextLong()); }
    /** create(seed) */
    static RandomSource m_216335_(long seed) { return new Impl(seed); }

    /** fork */ RandomSource m_213769_();
    /** setSeed */ void m_188584_(long seed);
    /** nextInt */ int m_188502_();
    /** nextInt(bound) */ int m_188503_(int bound);
    /** nextLong */ long m_188505_();
    /** nextBoolean */ boolean m_188499_();
    /** nextFloat */ float m_188501_();
    /** nextDouble */ double m_188500_();
    /** nextGaussian */ double m_188583_();
    /** triangle */
    default double m_216328_(double mid, double spread) { return mid + spread * (m_188500_() - m_188500_()); }

    final class Impl implements RandomSource {
        private final Random random;
        Impl(long seed) { random = new Random(seed); }
        public RandomSource m_213769_() { return new Impl(random.nextLong()); }
        public void m_188584_(long seed) { random.setSeed(seed); }
        public int m_188502_() { return random.nextInt(); }
        public int m_188503_(int bound) { return random.nextInt(bound); }
        public long m_188505_() { return random.nextLong(); }
        public boolean m_188499_() { return random.nextBoolean(); }
        public float m_188501_() { return random.nextFloat(); }
        public double m_188500_() { return random.nextDouble(); }
        public double m_188583_() { return random.nextGaussian(); }
    }
}
