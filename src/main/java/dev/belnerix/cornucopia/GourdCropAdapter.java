/*
 * Handles pack crop profiles whose mode is "fruit": a stem sits on farmland, and a separate fruit
 * block grows beside it. resolve maps a hit on either the stem or the fruit to a Target rooted at
 * the stem, with the fruit as an optional second part. mature, fullyGrown and grow call resolve
 * again, so the world decides the answer rather than the Target passed in. grow puts the fruit on
 * a free neighbouring cell and rewrites the root into the profile's lower form, facing the fruit.
 */
package dev.belnerix.cornucopia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

public final class GourdCropAdapter implements CropAdapter {
  public static final GourdCropAdapter INSTANCE = new GourdCropAdapter();

  /**
   * Registry key of the state's block as a string; every comparison against profile block ids goes
   * through this.
   */
  private static String id(BlockState state) {
    return String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
  }

  /**
   * PackCropAdapter.supports rejects "fruit" mode, so any profile is claimed by at most one of the
   * two adapters; states with a block entity are refused here as well.
   */
  @Override public boolean supports(BlockState state) {
    PackCropProfiles.Profile profile = PackCropProfiles.get(state);
    return profile != null
      && profile.mode().equals("fruit")
      && !state.m_155947_();
  }

  /**
   * A root is any block in the profile's list except the fruit (upper) block, so both unattached
   * and attached stems qualify.
   */
  private static boolean root(PackCropProfiles.Profile profile, BlockState state) {
    return !id(state).equals(profile.upper().block()) && profile.blocks().contains(id(state));
  }

  /**
   * A missing facing property is accepted, but every property fixed by the lower form must match
   * exactly. For example, with lower properties {age=7}, a stem at age 7 facing east passes for
   * EAST and fails for NORTH.
   */
  private static boolean attached(PackCropProfiles.Profile profile, BlockState state, Direction direction) {
    if (!id(state).equals(profile.lower().block())) {
      return false;
    }
    String facing = PackCropAdapter.value(state, "facing");
    if (facing != null && !facing.equals(direction.m_122433_())) {
      return false;
    }
    for (Map.Entry<String, String> entry : profile.lower().properties().entrySet()) {
      if (!entry.getValue().equals(PackCropAdapter.value(state, entry.getKey()))) {
        return false;
      }
    }
    return true;
  }

  /**
   * A direct hit on a non-fruit block must itself be a root on farmland. A hit on the fruit is
   * traced back to an adjacent stem that points at it. The fruit becomes a second part only when
   * the root faces it, so an unattached stem gives a one-part Target.
   */
  @Override public CropAdapter.Target resolve(ServerLevel level, BlockPos pos) {
    BlockState state = level.m_8055_(pos);
    if (!supports(state)) return null;
    PackCropProfiles.Profile profile = PackCropProfiles.get(state);

    BlockPos base = pos;
    if (id(state).equals(profile.upper().block())) {
      base = null;
      // The candidate stem lies on the side opposite direction and must face along direction, that
      // is, back toward pos.
      for (Direction direction : Direction.Plane.HORIZONTAL) {
        BlockPos at = pos.m_121945_(direction.m_122424_());
        if (level.m_46805_(at) && attached(profile, level.m_8055_(at), direction)
          && CropRegistry.farmland(level, at)) {
          base = at;
          break;
        }
      }
      if (base == null) return null;
    }
    // This check also covers direct hits, so a fruit-profile block that is not a root, or a root
    // that fails CropRegistry.farmland, yields null.
    if (!root(profile, level.m_8055_(base)) || !CropRegistry.farmland(level, base)) return null;

    List<BlockPos> parts = new ArrayList<>();
    parts.add(base);
    // Only the root's own facing is tested, so at most one fruit is added: the one the stem points
    // to.
    for (Direction direction : Direction.Plane.HORIZONTAL) {
      BlockPos at = base.m_121945_(direction);
      if (level.m_46805_(at)
        && attached(profile, level.m_8055_(base), direction)
        && id(level.m_8055_(at)).equals(profile.upper().block())) {
        parts.add(at);
        break;
      }
    }
    return new CropAdapter.Target(this, base, parts);
  }

  /**
   * Only the fruit block counts as the harvestable part, and only while it still resolves through
   * an attached stem.
   */
  @Override public boolean mature(ServerLevel level, BlockPos pos, BlockState state) {
    return supports(state)
      && id(state).equals(PackCropProfiles.get(state).upper().block())
      && resolve(level, pos) != null;
  }

  /**
   * Re-resolving from the stored root means a fruit removed after the Target was built makes this
   * false.
   */
  @Override public boolean fullyGrown(ServerLevel level, CropAdapter.Target target) {
    CropAdapter.Target resolved = resolve(level, target.root());
    return resolved != null && resolved.parts().size() == 2;
  }

  /**
   * A two-part Target is returned as is. Otherwise the first horizontal neighbour that is air and
   * passes the farmland check becomes the fruit site, paired with the root. An empty list means
   * there is no room to grow.
   */
  @Override public List<BlockPos> growthPositions(ServerLevel level, CropAdapter.Target target) {
    if (target.parts().size() == 2) return target.parts();
    for (Direction direction : Direction.Plane.HORIZONTAL) {
      BlockPos at = target.root().m_121945_(direction);
      if (level.m_46805_(at)
        && level.m_8055_(at).m_60795_()
        && CropRegistry.farmland(level, at)) {
        return List.of(target.root(), at);
      }
    }
    return List.of();
  }

  /**
   * Places the fruit's default state at the chosen site, then rewrites the root as the lower form
   * with its configured properties. If that form has a facing property, it is set toward the fruit
   * from the x/z offset: a site one block east gives a delta of (1,0,0) and so EAST.
   */
  @Override public boolean grow(ServerLevel level, CropAdapter.Target target) {
    List<BlockPos> positions = growthPositions(level, target);
    if (positions.size() != 2) return false;
    BlockPos at = positions.get(1);
    PackCropProfiles.Profile profile = PackCropProfiles.get(level.m_8055_(target.root()));
    IForgeRegistry<Block> registries = ForgeRegistries.BLOCKS;
    BlockState stem = registries.getValue(new ResourceLocation(profile.lower().block())).m_49966_();
    for (Map.Entry<String, String> entry : profile.lower().properties().entrySet()) {
      stem = PackCropAdapter.property(stem, entry.getKey(), entry.getValue());
    }
    Direction dir = Direction.m_122378_(
      at.m_123341_() - target.root().m_123341_(), 0,
      at.m_123343_() - target.root().m_123343_());
    if (PackCropAdapter.value(stem, "facing") != null) {
      stem = PackCropAdapter.property(stem, "facing", dir.m_122433_());
    }
    level.m_7731_(at, registries.getValue(new ResourceLocation(profile.upper().block())).m_49966_(), 2);
    level.m_7731_(target.root(), stem, 2);
    return fullyGrown(level, target);
  }

  /**
   * Fruit and stem positions alike become air; the stem is not reset to an unattached form here.
   */
  @Override public BlockState afterHarvest(ServerLevel level, BlockPos at, BlockState state) {
    return Blocks.f_50016_.m_49966_();
  }

  private GourdCropAdapter() {
  }
}
