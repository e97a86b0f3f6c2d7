/*
 * Builds the walled tunnel that leads into a prison as a structure piece. Positions are given in
 * site-local coordinates and mapped to the world through BronzeSite.world. A piece is made either
 * from a site, whose access box becomes the piece's bounds, or from saved NBT under the Site key
 * that the save hook writes. During placement the TempleVegetation.PLACING flag is set and then
 * restored.
 */
package dev.belnerix.bronze;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** Carves the walled access tunnel leading into the prison. */
public final class BronzeAccess extends StructurePiece {

  private final BronzeSite site;

  public BronzeAccess(BronzeSite site) {
    super(BronzeWorldgen.ACCESS, 0, site.access());
    this.site = site;
  }

  public BronzeAccess(CompoundTag data) {
    super(BronzeWorldgen.ACCESS, data);
    site = BronzeSite.load(data.m_128469_("Site"));
  }

  @Override
  protected void m_183620_(StructurePieceSerializationContext ctx, CompoundTag data) {
    data.m_128365_("Site", site.save());
  }

  @Override
  public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
      RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos reference) {
    // The earlier value is kept so that placement nested inside another PLACING scope does not
    // clear that scope's flag on exit.
    boolean earlier = TempleVegetation.PLACING.get();
    TempleVegetation.PLACING.set(Boolean.TRUE);
    try {
      // local runs from 105 through 104 + connection, so a connection of 3 covers 105, 106 and
      // 107; zero or less carves nothing.
      for (int local = 105; local <= 104 + site.connection(); ++local) {
        for (int x = 33; x <= 39; ++x) {
          for (int y = 3; y <= 9; ++y) {
            BlockPos place = site.world(x, y, local);
            // Only positions inside the given box are set, so each call fills just its own slice
            // of the tunnel.
            if (!box.m_71051_(place)) continue;

            // The shell is x 33 and 39, a two-layer floor at y 3 and 4, and a roof at y 9; x 34 to
            // 38 at y 5 to 8 is the interior.
            boolean wall = x == 33 || x == 39 || y <= 4 || y == 9;
            // Shell positions whose x + local + y is a multiple of 5 get the first block as a
            // scattered variant, for example x 33, y 3 and local 109, which sum to 145.
            Block block = wall
                ? (x + local + y) % 5 == 0 ? Blocks.f_152551_ : Blocks.f_152589_
                : Blocks.f_50627_;
            // Flag 2 sends the change to clients without neighbour updates.
            level.m_7731_(place, block.m_49966_(), 2);
          }
        }
      }
    } finally {
      TempleVegetation.PLACING.set(earlier);
    }
  }
}
