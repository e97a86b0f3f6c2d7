/*
 * Tells world generation whether a plant-like block at a position should be suppressed because it
 * falls in the authored clearance of a nearby court. blocks finds the court sites recorded for the
 * position's chunk and maps the position into each site's local frame. It then looks up the
 * clearance bit in AIR. Sites are cached per thread and per chunk, and the cache is discarded
 * whenever a different region is passed in.
 */
package dev.belnerix.colchis.court;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class CourtVegetation {
  private record Site(BlockPos origin, Rotation rotation) {}
  private static final class Cache { WeakReference<WorldGenRegion> region = new WeakReference<>(null); Map<Long, List<Site>> chunks = new HashMap<>(); }
  private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);
  /**
   * Loaded once at class initialisation; a missing resource turns into an
   * ExceptionInInitializerError.
   */
  private static final BitSet AIR = load();

  private static BitSet load() {
    try (var in = CourtVegetation.class.getResourceAsStream("/data/belnerix/colchis_court/clearance.bin")) {
      if (in == null) throw new IOException("Missing authored court clearance");
      return BitSet.valueOf(in.readAllBytes());
    } catch (IOException e) { throw new ExceptionInInitializerError(e); }
  }

  // Looks up the authored clearance bit for a position in the court's local 176x68x160 box.
  public static boolean protectedLocal(BlockPos p) {
    int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
    // Bits are ordered x fastest, then z, then y, so local (0, 0, 0) maps to 88 + 176 * (80 + 160
    // * 8) = 239448; anything outside the box is never protected.
    return x >= -88 && x <= 87 && z >= -80 && z <= 79 && y >= -8 && y <= 59 && AIR.get(x + 88 + 176 * (z + 80 + 160 * (y + 8)));
  }

  public static boolean blocks(WorldGenRegion region, BlockPos pos, BlockState state) {
    // Only states matching one of the two tags, a BushBlock or Blocks.f_50191_ are ever blocked,
    // and these tests run before any cache work.
    if (!(state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_) || state.m_60734_() instanceof BushBlock || state.m_60713_(Blocks.f_50191_))) return false;
    var cache = CACHE.get();
    // The region is compared by identity and held weakly, so a new region clears the per-chunk
    // entries without the cache keeping the old region alive.
    if (cache.region.get() != region) { cache.region = new WeakReference<>(region); cache.chunks.clear(); }
    // An empty result is cached too, so a chunk with no court is looked up only once per region.
    var sites = cache.chunks.computeIfAbsent(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4), k -> sites(region, new ChunkPos(pos)));
    for (Site site : sites) {
      // The two quarter turns undo each other, while NONE and CLOCKWISE_180 are their own
      // inverses.
      var inverse = switch (site.rotation) { case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90; case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90; default -> site.rotation; };
      if (protectedLocal(pos.m_121996_(site.origin).m_7954_(inverse))) return true;
    }
    return false;
  }

  private static List<Site> sites(WorldGenRegion region, ChunkPos pos) {
    ChunkAccess chunk = region.m_6522_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62316_, false);
    if (chunk == null) return List.of();
    Set<StructureStart> starts = new LinkedHashSet<>();
    // Court starts are gathered from the chunk's reference entries, whose longs name source
    // chunks, and from the chunk's own starts. The LinkedHashSet keeps a start reached both ways
    // only once.
    for (var e : chunk.m_62769_().entrySet()) if (e.getKey() instanceof CourtStructure) for (LongIterator it = e.getValue().iterator(); it.hasNext();) {
      long ref = it.next(); ChunkPos sourcePos = new ChunkPos(ref);
      if (!region.m_7232_(sourcePos.f_45578_, sourcePos.f_45579_)) continue;
      ChunkAccess source = region.m_6522_(sourcePos.f_45578_, sourcePos.f_45579_, ChunkStatus.f_62315_, false);
      if (source == null) continue; StructureStart start = source.m_213652_(e.getKey());
      if (start != null && start.m_73603_()) starts.add(start);
    }
    for (var e : chunk.m_6633_().entrySet()) if (e.getKey() instanceof CourtStructure && e.getValue().m_73603_()) starts.add(e.getValue());
    Set<Site> result = new LinkedHashSet<>();
    // Only the first CourtPiece of each start supplies the site origin and rotation.
    for (StructureStart start : starts) for (var piece : start.m_73602_()) if (piece instanceof CourtPiece courtPiece) { result.add(new Site(courtPiece.origin(), courtPiece.rotation())); break; }
    return List.copyOf(result);
  }

  private CourtVegetation() {}
}
