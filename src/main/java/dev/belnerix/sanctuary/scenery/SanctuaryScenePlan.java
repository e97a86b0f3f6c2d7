/*
 * Works out, once per RandomState, where the terrace, temple and statue of the sanctuary scene
 * sit, and caches the result. Positions are planned in local coordinates around (8, 8) and mapped
 * to world coordinates by one of four quarter turns. get samples generator surface heights to
 * choose the turn, the temple height and the statue site. clear empties the cache.
 */
package dev.belnerix.sanctuary.scenery;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public record SanctuaryScenePlan(int x, int z, int terraceY, int templeX, int templeZ, int templeY,
                                 int statueX, int statueZ, int statueY, long seed, int turn) {
    /**
     * Weak keys let an entry disappear once its RandomState is no longer referenced elsewhere.
     */
    private static final Map<RandomState, SanctuaryScenePlan> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    public int worldX(int x, int z) { return rotateX(x, z, turn); }
    public int worldZ(int x, int z) { return rotateZ(x, z, turn); }
    /**
     * Each quarter turn adds 90 degrees to a local yaw.
     */
    public float yaw(float local) { return local + turn * 90; }
    public static int rotateX(int x, int z, int turn) {
        // The mask turn & 3 wraps any turn into 0–3; with turn 1, local (8, 88) maps to (-88, 8).
        return switch (turn & 3) { case 1 -> -z; case 2 -> -x; case 3 -> z; default -> x; };
    }
    public static int rotateZ(int x, int z, int turn) {
        return switch (turn & 3) { case 1 -> x; case 2 -> -z; case 3 -> -x; default -> z; };
    }

    public static SanctuaryScenePlan get(ServerLevel level, ChunkGenerator generator) {
        RandomState random = level.m_7726_().m_214994_();
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(random, r -> {
            // Pick the quarter turn whose forward view is lowest and least obstructed.
            int x = 8, z = 8; int turn = 0; double best = Double.POSITIVE_INFINITY;
            // Each turn scores 12 sample heights ahead of the centre. Rises more than 24 above the
            // centre add triple the excess, so with a centre of 100 a sample at 130 adds 130 + 6 ×
            // 3 = 148. The lowest score wins, and ties keep the earlier turn.
            for (int t = 0; t < 4; t++) {
                int center = height(generator, level, r, rotateX(x, z, t), rotateZ(x, z, t));
                double score = 0;
                for (int dz : new int[]{32, 56, 80, 96}) for (int dx : new int[]{-16, 0, 16}) {
                    int h = height(generator, level, r, rotateX(x + dx, z + dz, t), rotateZ(x + dx, z + dz, t));
                    score += h + Math.max(0, h - center - 24) * 3;
                }
                if (score < best) { best = score; turn = t; }
            }
            // The low bit of the mixed seed decides which side the temple goes on; the statue
            // takes the opposite side.
            int side = (mix(level.m_7328_()) & 1) == 0 ? -1 : 1;
            // The terrace sits 4 above the centre surface, clamped to the range 140–278.
            int y = Math.max(140, Math.min(278, height(generator, level, r, rotateX(x, z, turn), rotateZ(x, z, turn)) + 4));
            int tx = x + side * 18, tz = z + 88;
            // The temple sits 2 above its ground, but always 12–30 above the terrace; with y = 150
            // and ground at 200, 202 is clamped to 180.
            int ty = Math.min(y + 30, Math.max(y + 12, height(generator, level, r, rotateX(tx, tz, turn), rotateZ(tx, tz, turn)) + 2));
            // Statue site: flattest candidate closest to just above the terrace.
            int sx = x - side * 47, sz = z + 56, sy = 0; double siteBest = Double.POSITIVE_INFINITY;
            // Nine candidates are tried, each sampled at nine points.
            for (int distance : new int[]{42, 54, 66}) for (int forward : new int[]{48, 64, 80}) {
                int px = x - side * distance, pz = z + forward;
                int low = 999, high = -999, sum = 0;
                for (int dx : new int[]{-10, 0, 14}) for (int dz : new int[]{-12, 4, 24}) {
                    int h = height(generator, level, r, rotateX(px + dx, pz + dz, turn), rotateZ(px + dx, pz + dz, turn));
                    low = Math.min(low, h); high = Math.max(high, h); sum += h;
                }
                // Height spread is weighted by four, distance from terrace + 8 is added, and a
                // small distance term breaks ties toward nearer sites; sy becomes the rounded mean
                // of the nine heights.
                double score = (high - low) * 4 + Math.abs(sum / 9.0 - y - 8) + distance * 0.03;
                if (score < siteBest) { siteBest = score; sx = px; sz = pz; sy = (sum + 4) / 9; }
            }
            return new SanctuaryScenePlan(x, z, y, tx, tz, ty, sx, sz, sy, level.m_7328_(), turn);
            });
        }
    }

    private static int height(ChunkGenerator generator, ServerLevel level, RandomState random, int x, int z) {
        return generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
    }

    /**
     * Scrambles the seed with xor-shift and multiply steps so that its low bit depends on all of
     * its bits.
     */
    public static long mix(long n) {
        n = (n ^ (n >>> 30)) * -4658895280553007687L;
        n = (n ^ (n >>> 27)) * -7723592293110705685L;
        return n ^ (n >>> 31);
    }

    /**
     * Dropping every plan makes the next get recompute from terrain.
     */
    public static void clear() { CACHE.clear(); }
}
