/*
 * Decides whether a foot position is safe to stand on and searches for such positions. safe is the
 * base test used by surface (heightmap top, optionally with a level 3 by 3 footprint), by nearby
 * (square rings around a preferred point) and by arrival. arrival prefers a valid stored position,
 * then a ring search around arrivalCenter, then a one-time platform. Every position it finds is
 * written back to SanctuaryWorldData.
 */
package dev.belnerix.sanctuary;

import dev.belnerix.sanctuary.continent.ContinentModule;
import dev.belnerix.sanctuary.scenery.SanctuaryScenePlan;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Placement and teleport safety checks for the Sanctuary. */
public final class SanctuarySafety {
  private SanctuarySafety() {}

  /**
   * A position fails if its state carries one fixed tag or matches any of the listed blocks.
   */
  private static boolean hazardous(BlockState state) {
    return state.m_204336_(BlockTags.f_13076_) || state.m_60713_(Blocks.f_50450_)
        || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50683_)
        || state.m_60713_(Blocks.f_50684_) || state.m_60713_(Blocks.f_152499_)
        || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_50070_);
  }

  /** @param point foot position; true only for a loaded, bounded, non-suffocating point. */
  public static boolean safe(ServerLevel level, Vec3 point) {
    // Non-finite coordinates and horizontal values beyond 29,999,900 are rejected before any block
    // position is built from them.
    if (!Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_)
        || !Double.isFinite(point.f_82481_)
        || Math.abs(point.f_82479_) > 29_999_900
        || Math.abs(point.f_82481_) > 29_999_900) return false;
    var feet = BlockPos.m_274446_(point);
    // Feet must sit more than one block above the level minimum and leave two blocks below the top
    // bound; with a minimum of -64, feet at -63 fail and -62 pass. The position must also lie
    // inside the world border.
    if (feet.m_123342_() <= level.m_141937_() + 1
        || feet.m_123342_() + 2 >= level.m_151558_()
        || !level.m_6857_().m_61937_(feet)) return false;
    // The 3 by 3 column from one below the feet to two above them (36 positions) must be in loaded
    // chunks and free of hazards.
    for (var position : BlockPos.m_121940_(feet.m_7918_(-1, -1, -1), feet.m_7918_(1, 2, 1))) {
      if (!level.m_7232_(position.m_123341_() >> 4, position.m_123343_() >> 4))
        return false;
      if (hazardous(level.m_8055_(position))) return false;
    }
    // The block under the feet needs a sturdy upward face and an empty fluid state.
    var floor = level.m_8055_(feet.m_7495_());
    if (!floor.m_60783_(level, feet.m_7495_(), Direction.UP)
        || !floor.m_60819_().m_76178_()) return false;
    // A player-sized box, 0.62 wide and 1.85 tall, from the foot point is the final test.
    var body = new AABB(point.f_82479_ - 0.31, point.f_82480_, point.f_82481_ - 0.31,
        point.f_82479_ + 0.31, point.f_82480_ + 1.85, point.f_82481_ + 0.31);
    return level.m_45772_(body) && !level.m_46855_(body);
  }

  /**
   * Returns null when the chunk is not loaded or the top point is unsafe. With footprint set, each
   * of the eight neighbours must be within one block of the top and safe itself; a top of 70 with
   * a neighbour at 72 is rejected.
   */
  public static Vec3 surface(ServerLevel level, int x, int z, boolean footprint) {
    if (!level.m_7232_(x >> 4, z >> 4)) return null;
    var top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    var point = new Vec3(x + 0.5, top, z + 0.5);
    if (!safe(level, point)) return null;
    if (footprint) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
      int height = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
          x + dx, z + dz);
      if (Math.abs(height - top) > 1
          || !safe(level, new Vec3(x + dx + 0.5, height, z + dz + 0.5))) return null;
    }
    return point;
  }

  /**
   * Tries preferred first, then square rings of radius 1 to 8 around it. A flat search uses
   * surface with the footprint check. Otherwise each column tries Y offsets -2 to 2 around the
   * preferred height. The first hit wins, and null means nothing was found.
   */
  public static Vec3 nearby(ServerLevel level, Vec3 preferred, boolean flat) {
    if (safe(level, preferred)) return preferred;
    var center = BlockPos.m_274446_(preferred);
    for (int radius = 1; radius <= 8; radius++) for (int x = -radius; x <= radius; x++)
      for (int z = -radius; z <= radius; z++) {
        // Only cells on the ring's edge are tested, so inner cells are not tested again at larger
        // radii.
        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
        if (flat) {
          var point = surface(level, center.m_123341_() + x, center.m_123343_() + z, true);
          if (point != null) return point;
        } else for (int y = -2; y <= 2; y++) {
          var point = new Vec3(center.m_123341_() + x + 0.5, center.m_123342_() + y,
              center.m_123343_() + z + 0.5);
          if (safe(level, point)) return point;
        }
      }
    return null;
  }

  /**
   * A stored arrival wins. Next come the two continent layouts, then the scene plan's terrace when
   * environmentVersion is at least 2, and finally a fixed default.
   */
  public static BlockPos arrivalCenter(ServerLevel level) {
    var data = SanctuaryWorldData.get(level.m_7654_());
    if (data.arrival() != null) return data.arrival();
    if (ContinentModule.massif(level.m_7726_().m_8481_()))
      return new BlockPos(80, 136, 725);
    if (ContinentModule.active(level.m_7726_().m_8481_()))
      return new BlockPos(0, 323, -36);
    if (data.environmentVersion() >= 2) {
      var plan = SanctuaryScenePlan.get(level, level.m_7726_().m_8481_());
      return new BlockPos(plan.worldX(plan.x(), plan.z()), plan.terraceY() + 1,
          plan.worldZ(plan.x(), plan.z()));
    }
    return new BlockPos(8, 128, 8);
  }

  /** @return a validated existing or newly built arrival foot position, or null. */
  public static Vec3 arrival(ServerLevel level) {
    var data = SanctuaryWorldData.get(level.m_7654_());
    var center = arrivalCenter(level);
    // In massif worlds a safe center is stored and returned before the stored arrival is
    // considered.
    if (ContinentModule.massif(level.m_7726_().m_8481_()) && safe(level, Vec3.m_82539_(center))) {
      data.arrival(center, false, level.m_46467_());
      return Vec3.m_82539_(center);
    }
    if (data.arrival() != null && safe(level, Vec3.m_82539_(data.arrival())))
      return Vec3.m_82539_(data.arrival());
    // Rings grow by two, from radius 0 (the center itself) to 12, testing only even offsets. The
    // first flat surface found is stored as a non-temporary arrival.
    for (int radius = 0; radius <= 12; radius += 2)
      for (int x = -radius; x <= radius; x += 2) for (int z = -radius; z <= radius; z += 2) {
        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
        var point = surface(level, center.m_123341_() + x, center.m_123343_() + z, true);
        if (point != null) {
          data.arrival(BlockPos.m_274446_(point), false, level.m_46467_());
          return point;
        }
      }
    // A temporary platform is only built while the data is still uninitialized.
    if (data.initialized()) return null;
    // top is the highest heightmap value over the 17 by 17 area around the center, but never below
    // minimum plus 4. The floor goes four above it, so a top of 100 gives a floor at 104 and feet
    // at 105.
    int top = level.m_141937_() + 4;
    for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) top = Math.max(top,
        level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            center.m_123341_() + x, center.m_123343_() + z));
    int floorY = top + 4;
    if (floorY + 4 >= level.m_151558_()) return null;
    int minX = center.m_123341_() - 8; int maxX = center.m_123341_() + 8;
    int minZ = center.m_123343_() - 8; int maxZ = center.m_123343_() + 8;
    // If any block state in the 17 by 17 by 4 volume above the floor fails the state check,
    // nothing is placed and null is returned.
    for (var position : BlockPos.m_121940_(new BlockPos(minX, floorY, minZ),
        new BlockPos(maxX, floorY + 3, maxZ)))
      if (!level.m_8055_(position).m_60795_()) return null;
    // Every cell of the 17 by 17 floor gets a block, and the outer ring also gets a second block
    // one level up. Each placement uses update flag 3.
    for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
      var pedestalPosition = new BlockPos(center.m_123341_() + x, floorY,
          center.m_123343_() + z);
      level.m_7731_(pedestalPosition, Blocks.f_50222_.m_49966_(), 3);
      if (Math.abs(x) == 8 || Math.abs(z) == 8)
        level.m_7731_(pedestalPosition.m_7494_(), Blocks.f_50274_.m_49966_(), 3);
    }
    var feet = new BlockPos(center.m_123341_(), floorY + 1, center.m_123343_());
    // The platform's foot position is stored with the temporary flag set, unlike the search
    // results above.
    data.arrival(feet, true, level.m_46467_());
    return Vec3.m_82539_(feet);
  }
}
