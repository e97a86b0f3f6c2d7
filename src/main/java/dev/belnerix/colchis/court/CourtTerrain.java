/*
 * Decides whether a court structure may start at the current chunk, and if so at what height and
 * rotation. evaluate first gives up when nearMajor finds one of the listed structure sets close
 * by. Otherwise it tries all four rotations, sampling height, ground block and biome at every
 * probe in POINTS. It derives a base height for each rotation and keeps the one whose probes stray
 * least from their expected rise. Each outcome increments a named counter in METRICS.
 */
package dev.belnerix.colchis.court;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class CourtTerrain {
  private CourtTerrain() {}

  /**
   * Counts outcomes by name; the concurrent map and LongAdder values let several threads increment
   * the same counter without locking.
   */
  public static final Map<String, LongAdder> METRICS = new ConcurrentHashMap<>();
  static void count(String key) { METRICS.computeIfAbsent(key, k -> new LongAdder()).increment(); }
  static int height(Structure.GenerationContext context, int x, int z) { return context.f_226622_().m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_()); }
  /**
   * low and high are the extreme sampled probe heights, and score is the summed deviation used to
   * choose between rotations, where lower wins.
   */
  public record Site(BlockPos origin, Rotation rotation, int low, int high, int probes, double score) {}
  // Probe points as {x offset, z offset, expected rise above base}; 7-15 are the outer edge, 16+ are terraces.
  static final int[][] POINTS = {
      {0, 73, 0}, {0, 47, 4}, {-50, 10, 7}, {49, 10, 12}, {0, -16, 19}, {0, -52, 26}, {-53, -38, 10},
      {-80, 65, 0}, {80, 65, 0}, {-80, 25, 0}, {80, 25, 0}, {-80, -20, 0}, {80, -20, 0}, {-75, -68, 0}, {75, -68, 0}, {0, -76, 0},
      {-68, 29, 7}, {-32, 29, 7}, {-68, -9, 7}, {-32, -9, 7}, {30, 29, 12}, {68, 29, 12}, {30, -9, 12}, {68, -9, 12},
      {-29, -75, 26}, {29, -75, 26}, {-29, -25, 26}, {29, -25, 26}};

  public static Optional<Site> evaluate(Structure.GenerationContext context) {
    count("attempts");
    if (nearMajor(context)) { count("major_structure"); return Optional.empty(); }
    int x = context.f_226628_().m_151390_(), z = context.f_226628_().m_151393_(), sea = context.f_226622_().m_6337_();
    // Rotations are tried in a cycle from a random start, and best is replaced only on a strictly
    // lower score, so a tie goes to whichever rotation came first in that random order.
    int first = context.f_226626_().m_188503_(4);
    Site best = null;
    for (int turn = 0; turn < 4; turn++) {
      Rotation r = Rotation.values()[(first + turn) % 4];
      int lo = 999, hi = -999, eligible = 0, wet = 0;
      int[] heights = new int[POINTS.length]; boolean bad = false;
      for (int i = 0; i < POINTS.length; i++) {
        BlockPos p = new BlockPos(POINTS[i][0], 0, POINTS[i][1]).m_7954_(r).m_7918_(x, 0, z);
        int h = height(context, p.m_123341_(), p.m_123343_());
        heights[i] = h; lo = Math.min(lo, h); hi = Math.max(hi, h);
        BlockState ground = context.f_226622_().m_214184_(p.m_123341_(), p.m_123343_(), context.f_226629_(), context.f_226624_()).m_183556_(h - 1);
        if (!ground.m_60819_().m_76178_() || h < sea - 1) wet++;
        if (h > 121 || h < sea - 5) bad = true;
        Holder<Biome> biome = context.f_226623_().m_203407_(p.m_123341_() >> 2, h >> 2, p.m_123343_() >> 2, context.f_226624_().m_224579_());
        if (context.f_226630_().test(biome)) eligible++;
      }
      // A rotation is dropped if any probe is above 121 or more than 5 below sea level, if two or
      // more probes are wet, or if the height spread exceeds 22. It is also dropped when fewer
      // than 18 of the 28 probes (28 * 2 / 3 with integer division) lie in an eligible biome.
      if (bad || wet > 1 || hi - lo > 22 || eligible < POINTS.length * 2 / 3) continue;
      // Base is the highest level implied by the first seven probes once each probe's expected
      // rise is subtracted; for example, heights[0] = 70 and heights[3] = 85 with rise 12 give a
      // base of at least 73.
      int base = heights[0]; for (int i = 1; i < 7; i++) base = Math.max(base, heights[i] - POINTS[i][2]);
      if (base - heights[0] > 6 || base < sea || base + 60 >= context.f_226629_().m_151558_()) continue;
      int edges = 0; double score = 0;
      for (int i = 0; i < POINTS.length; i++) {
        int h = heights[i], expected = base + POINTS[i][2];
        // More than one edge probe (indices 7 to 15) lying over 11 from base rejects the rotation.
        // A single terrace probe (16 and up) more than 5 above its expected height also rejects
        // it. Each block of deviation adds 0.1 to the score, so a probe 3 off adds 0.3.
        if (i >= 7 && i <= 15 && Math.abs(h - base) > 11) edges++;
        if (i >= 16 && h > expected + 5) bad = true;
        score += Math.abs(expected - h) * 0.1;
      }
      if (bad || edges > 1) continue;
      Site site = new Site(new BlockPos(x, base, z), r, lo, hi, POINTS.length, score);
      if (best == null || score < best.score()) best = site;
    }
    if (best == null) { count("terrain_or_biome"); return Optional.empty(); }
    count("accepted");
    return Optional.of(best);
  }

  // True when one of the listed structure sets would place a start within 10 chunks in a biome it accepts.
  static boolean nearMajor(Structure.GenerationContext context) {
    Registry<StructureSet> sets = context.f_226621_().m_175515_(Registries.f_256998_);
    for (String id : List.of("minecraft:villages", "minecraft:woodland_mansions", "minecraft:ocean_monuments",
        "belnerix:koronai_central_square", "belnerix:lerna_marsh", "belnerix:talos_fortress",
        "belnerix:delphi_oracle_sanctuary", "belnerix:stymphalian_lake")) {
      StructureSet set = sets.m_7745_(new ResourceLocation(id));
      // Sets missing from the registry or not using random spread placement are skipped and never
      // count as near.
      if (set == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement spread)) continue;
      for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
        // Checks the candidate start for this chunk and for the eight neighbouring cells, which
        // are m_205003_ chunks apart, and ignores any candidate more than 10 chunks away on either
        // axis.
        ChunkPos p = spread.m_227008_(context.f_226627_(), context.f_226628_().f_45578_ + dx * spread.m_205003_(), context.f_226628_().f_45579_ + dz * spread.m_205003_());
        if (Math.abs(p.f_45578_ - context.f_226628_().f_45578_) > 10 || Math.abs(p.f_45579_ - context.f_226628_().f_45579_) > 10) continue;
        Holder<Biome> biome = context.f_226623_().m_203407_(p.m_151390_() >> 2, context.f_226622_().m_6337_() >> 2, p.m_151393_() >> 2, context.f_226624_().m_224579_());
        if (set.f_210003_().stream().anyMatch(entry -> entry.f_210026_().m_203334_().m_226559_().m_203333_(biome))) return true;
      }
    }
    return false;
  }
}
