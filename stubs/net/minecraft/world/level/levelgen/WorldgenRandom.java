// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom: the seeded random used by world generation.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

public class WorldgenRandom implements RandomSource {
    /**
     * Always java.util.Random's generator here; Minecraft's wraps a source passed in, which may be
     * the legacy one or Xoroshiro, so sequences can differ.
     */
    private final Random random;
    public WorldgenRandom(long seed) { this.random = new Random(seed); }
    /** for a structure start: seeded from the world seed and the chunk. */
    public static WorldgenRandom m_226272_(long seed, ChunkPos chunk) {
        Random r = new Random(seed);
        long a = r.nextLong(), b = r.nextLong();
        return new WorldgenRandom((long) chunk.f_45578_ * a ^ (long) chunk.f_45579_ * b ^ seed);
    }
    public void m_190064_(long worldSeed, int x, int z, int salt) { random.setSeed((long) x * 341873128712L + (long) z * 132897987541L + worldSeed + (long) salt); }
    @Override public RandomSource m_213769_() { return new WorldgenRandom(random.nextLong()); }
    @Override public void m_188584_(long seed) { random.setSeed(seed); }
    @Override public int m_188502_() { return random.nextInt(); }
    @Override public int m_188503_(int bound) { return random.nextInt(bound); }
    @Override public long m_188505_() { return random.nextLong(); }
    @Override public boolean m_188499_() { return random.nextBoolean(); }
    @Override public float m_188501_() { return random.nextFloat(); }
    @Override public double m_188500_() { return random.nextDouble(); }
    @Override public double m_188583_() { return random.nextGaussian(); }
}
