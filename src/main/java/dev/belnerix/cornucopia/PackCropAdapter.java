/*
 * Handles every pack crop profile that is not in "fruit" mode, with separate paths for "single"
 * one-block crops, "pair" two-high crops built from lower and upper forms, and "cane" stacks up to
 * profile.height(). resolve turns a hit into a Target whose root is the bottom cell on farmland
 * and whose parts are the contiguous profile blocks above it. Most other methods resolve again
 * from the world instead of trusting a passed Target. Maturity compares integer age properties
 * with the age the profile expects; grow writes those ages directly; afterHarvest replants or
 * resets them. drops comes from produce lists, reflective fields on the crop block, or the block's
 * normal loot filtered by the profile.
 */
package dev.belnerix.cornucopia;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

public final class PackCropAdapter implements CropAdapter {
  public static final PackCropAdapter INSTANCE = new PackCropAdapter();

  private static String id(BlockState state) {
    return String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
  }

  /**
   * Returns the property's current value in its serialized text form, or null when the block lacks
   * that property; GourdCropAdapter uses it too, to compare against profile strings.
   */
  static String value(BlockState state, String name) {
    Property prop = state.m_60734_().m_49965_().m_61081_(name);
    return prop == null ? null : prop.m_6940_(state.m_61143_(prop));
  }

  /**
   * Parses value with the property's own parser. A missing property or an unparsable value throws
   * IllegalArgumentException naming the block, so bad profile data stops the operation instead of
   * being ignored.
   */
  static BlockState property(BlockState state, String name, String value) {
    Property<?> prop = state.m_60734_().m_49965_().m_61081_(name);
    if (prop == null) {
      throw new IllegalArgumentException("Missing crop state property " + name + " on " + id(state));
    }
    return (BlockState) prop.m_6215_(value)
      .map(selected -> state.m_61124_((Property) prop, (Comparable) selected))
      .orElseThrow(() -> new IllegalArgumentException(
        "Invalid crop state value " + name + "=" + value + " on " + id(state)));
  }

  /**
   * Checks membership in the profile's block list only; state properties are not consulted.
   */
  private static boolean same(PackCropProfiles.Profile profile, BlockState state) {
    return profile.blocks().contains(id(state));
  }

  @Override public boolean supports(BlockState state) {
    PackCropProfiles.Profile profile = PackCropProfiles.get(state);
    if (profile == null) {
      return false;
    }
    if (profile.mode().equals("fruit") || state.m_155947_()) {
      return false;
    }
    // Each require entry must be present on the state, and a leading "!" inverts it. For example,
    // half=!upper rejects half=upper and accepts half=lower, while a block with no half property
    // fails either way.
    for (Map.Entry<String, String> entry : profile.require().entrySet()) {
      String actual = value(state, entry.getKey());
      String expected = entry.getValue();
      if (actual == null
        || (expected.startsWith("!") ? actual.equals(expected.substring(1)) : !actual.equals(expected))) {
        return false;
      }
    }
    return true;
  }

  @Override public CropAdapter.Target resolve(ServerLevel level, BlockPos pos) {
    BlockState current = level.m_8055_(pos);
    PackCropProfiles.Profile profile = PackCropProfiles.get(current);
    if (profile == null || !supports(current)) {
      return null;
    }
    // Starts from an immutable copy of pos. For any mode but single the root moves down: one step
    // from an upper half, otherwise over up to height-1 profile blocks below. For example, a hit
    // at the top of a height-3 cane moves down two cells.
    BlockPos root = pos.m_7949_();
    if (!profile.mode().equals("single")) {
      if ("upper".equals(value(current, "half"))) {
        root = root.m_7495_();
      } else {
        for (int i = 1;
             i < profile.height() && level.m_46805_(root.m_7495_())
               && same(profile, level.m_8055_(root.m_7495_()));
             i++) {
          root = root.m_7495_();
        }
      }
    }
    if (!level.m_46805_(root) || !CropRegistry.farmland(level, root)) {
      return null;
    }
    List<BlockPos> parts = new ArrayList<>();
    // Parts run upward from the root until a non-profile or unsupported block, or a second lower
    // half that starts another plant. An unloaded cell or a part that cannot survive where it
    // stands voids the whole target.
    for (int i = 0; i < profile.height(); i++) {
      BlockPos at = root.m_6630_(i);
      if (!level.m_46805_(at)) {
        return null;
      }
      BlockState state = level.m_8055_(at);
      if (!same(profile, state) || !supports(state)) {
        break;
      }
      if (i > 0 && "lower".equals(value(state, "half"))) {
        break;
      }
      if (!state.m_60710_(level, at)) {
        return null;
      }
      parts.add(at);
    }
    if (parts.isEmpty()) {
      return null;
    }
    // A replanting single crop is offered only where its seed form could survive at the root.
    if (profile.mode().equals("single") && profile.replant() && profile.seed() != null
      && !form(level, root, level.m_8055_(root), profile.seed()).m_60710_(level, root)) {
      return null;
    }
    // A profile block directly above full height means the stack is taller than the profile
    // allows, so it is not treated as a crop.
    if (!profile.mode().equals("single")
      && level.m_46805_(root.m_6630_(profile.height()))
      && same(profile, level.m_8055_(root.m_6630_(profile.height())))) {
      return null;
    }
    return new CropAdapter.Target(this, root, parts);
  }

  /**
   * The root uses the lower form and every other part the upper form. A form that fixes the age
   * property supplies the value; otherwise profile.maximum() is used. For example, lower {age=3},
   * no upper age and maximum 7 give 3 at the root and 7 above.
   */
  private static int expectedAge(PackCropProfiles.Profile profile, BlockPos root, BlockPos pos) {
    PackCropProfiles.Form form = pos.equals(root) ? profile.lower() : profile.upper();
    return form != null && form.properties().containsKey(profile.age())
      ? Integer.parseInt(form.properties().get(profile.age()))
      : profile.maximum();
  }

  /**
   * The block must belong to the profile and match its form's block, and a cane part is mature
   * once the stack reaches height. A block without the age property passes only when a form exists
   * and fixes no age. Otherwise its integer age must reach expectedAge, and every extra age
   * property must sit at its largest possible value.
   */
  private static boolean rawMature(
    PackCropProfiles.Profile profile, CropAdapter.Target target, BlockPos pos, BlockState state
  ) {
    if (!same(profile, state)) {
      return false;
    }
    PackCropProfiles.Form form = pos.equals(target.root()) ? profile.lower() : profile.upper();
    if (form != null && !id(state).equals(form.block())) {
      return false;
    }
    if (profile.mode().equals("cane")) {
      return target.parts().size() >= profile.height();
    }
    Property<?> age = state.m_60734_().m_49965_().m_61081_(profile.age());
    if (age == null && form != null && !form.properties().containsKey(profile.age())) {
      return true;
    }
    if (!(age instanceof IntegerProperty ageProp)
      || (Integer) state.m_61143_((Property) ageProp) < expectedAge(profile, target.root(), pos)) {
      return false;
    }
    for (String extra : profile.ageProperties()) {
      Property<?> extraProperty = state.m_60734_().m_49965_().m_61081_(extra);
      if (!(extraProperty instanceof IntegerProperty integerExtra)
        || (Integer) state.m_61143_((Property) integerExtra)
          < Collections.max(integerExtra.m_6908_())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Pair crops need exactly two parts and canes exactly height parts; other modes need every
   * resolved part to pass rawMature.
   */
  @Override public boolean fullyGrown(ServerLevel level, CropAdapter.Target target) {
    CropAdapter.Target resolved = resolve(level, target.root());
    if (resolved == null) {
      return false;
    }
    PackCropProfiles.Profile profile = PackCropProfiles.get(level.m_8055_(resolved.root()));
    if (profile.mode().equals("pair") && resolved.parts().size() != 2) {
      return false;
    }
    if (profile.mode().equals("cane")) {
      return resolved.parts().size() == profile.height();
    }
    return resolved.parts().stream()
      .allMatch(at -> rawMature(profile, resolved, at, level.m_8055_(at)));
  }

  @Override public boolean emptyHarvestAllowed(ServerLevel level, CropAdapter.Target target) {
    // Precondition: the root still holds a profile block, since the profile is looked up here
    // without resolving.
    return PackCropProfiles.get(level.m_8055_(target.root())).allowEmpty();
  }

  /**
   * Profiles with onlyPart "none" are never harvestable. A cane cell counts as mature when it sits
   * above the root of a stack of two or more, whatever the height, so the base is kept. Other
   * modes need the whole plant fullyGrown.
   */
  @Override public boolean mature(ServerLevel level, BlockPos pos, BlockState state) {
    if (!supports(state)) {
      return false;
    }
    PackCropProfiles.Profile profile = PackCropProfiles.get(state);
    CropAdapter.Target resolved = resolve(level, pos);
    if (resolved == null) {
      return false;
    }
    if (profile.onlyPart().equals("none")) {
      return false;
    }
    if (profile.mode().equals("cane")) {
      return !pos.equals(resolved.root()) && resolved.parts().size() > 1;
    }
    if (!fullyGrown(level, resolved)) {
      return false;
    }
    return true;
  }

  /**
   * Starts from the current parts. Pair and cane profiles add each missing cell up to height, and
   * an unloaded cell or a foreign non-air block in that column means no growth at all.
   */
  @Override public List<BlockPos> growthPositions(ServerLevel level, CropAdapter.Target target) {
    PackCropProfiles.Profile profile = PackCropProfiles.get(level.m_8055_(target.root()));
    ArrayList<BlockPos> positions = new ArrayList<>(target.parts());
    if (profile.mode().equals("pair") || profile.mode().equals("cane")) {
      for (int i = 0; i < profile.height(); i++) {
        BlockPos at = target.root().m_6630_(i);
        if (!level.m_46805_(at)) {
          return List.of();
        }
        BlockState state = level.m_8055_(at);
        if (!same(profile, state) && !state.m_60795_()) {
          return List.of();
        }
        if (!positions.contains(at)) {
          positions.add(at);
        }
      }
    }
    return positions;
  }

  /**
   * A null form returns original unchanged. A different block starts from its default state and
   * takes every property it shares with original. Waterlogged then follows whether the fluid at
   * the cell is water. The form's fixed properties are applied last, so they win.
   */
  private static BlockState form(
    ServerLevel level, BlockPos at, BlockState original, PackCropProfiles.Form cropForm
  ) {
    if (cropForm == null) {
      return original;
    }
    Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(cropForm.block()));
    // The block is also compared with air because a registry lookup can return air for an unknown
    // id.
    if (block == null || block == Blocks.f_50016_) {
      throw new IllegalArgumentException("Missing crop form: " + cropForm.block());
    }
    BlockState result = original.m_60713_(block) ? original : block.m_49966_();
    if (!original.m_60713_(block)) {
      for (Property<?> prop : original.m_61147_()) {
        if (result.m_61138_(prop)) {
          result = copy(result, original, prop);
        }
      }
    }
    if (result.m_61138_(BlockStateProperties.f_61362_)) {
      result = result.m_61124_(
        BlockStateProperties.f_61362_,
        level.m_6425_(at).m_192917_(Fluids.f_76193_));
    }
    for (Map.Entry<String, String> entry : cropForm.properties().entrySet()) {
      result = property(result, entry.getKey(), entry.getValue());
    }
    return result;
  }

  /**
   * Binds the wildcard property to a type variable so its value can be copied from one state to
   * the other.
   */
  private static <T extends Comparable<T>> BlockState copy(
    BlockState to, BlockState from, Property<T> prop
  ) {
    return to.m_61124_(prop, from.m_61143_(prop));
  }

  /**
   * Cane fills each missing cell with a copy of the root state. Pair rewrites the root and the
   * cell above into the lower and upper forms. Other modes set each part to its expected age and
   * every extra age property to its maximum, and fail when a needed property is missing. The
   * result comes from fullyGrown afterwards rather than assuming success.
   */
  @Override public boolean grow(ServerLevel level, CropAdapter.Target target) {
    PackCropProfiles.Profile profile = PackCropProfiles.get(level.m_8055_(target.root()));
    List<BlockPos> cells = growthPositions(level, target);
    if (cells.isEmpty()) {
      return false;
    }
    if (profile.mode().equals("cane")) {
      BlockState base = level.m_8055_(target.root());
      for (BlockPos at : cells) {
        if (!level.m_8055_(at).m_60713_(base.m_60734_())) {
          level.m_7731_(at, base, 2);
        }
      }
      return fullyGrown(level, target);
    }
    if (profile.mode().equals("pair")) {
      BlockState base = level.m_8055_(target.root());
      if (profile.lower() == null || profile.upper() == null) {
        return false;
      }
      level.m_7731_(target.root(), form(level, target.root(), base, profile.lower()), 2);
      BlockPos up = target.root().m_7494_();
      BlockState old = level.m_8055_(up);
      // An empty upper cell borrows the root state, so the upper form inherits the properties the
      // two blocks share.
      level.m_7731_(up, form(level, up, old.m_60795_() ? base : old, profile.upper()), 2);
    } else {
      for (BlockPos at : target.parts()) {
        BlockState state = level.m_8055_(at);
        if (at.equals(target.root()) && profile.lower() != null) {
          state = form(level, at, state, profile.lower());
        }
        if (state.m_60734_().m_49965_().m_61081_(profile.age()) != null) {
          state = property(state, profile.age(), String.valueOf(expectedAge(profile, target.root(), at)));
        } else if (profile.lower() == null) {
          return false;
        }
        for (String extra : profile.ageProperties()) {
          Property<?> prop = state.m_60734_().m_49965_().m_61081_(extra);
          if (prop instanceof IntegerProperty age) {
            state = state.m_61124_((Property) age, Collections.max(age.m_6908_()));
          } else {
            return false;
          }
        }
        level.m_7731_(at, state, 2);
      }
    }
    return fullyGrown(level, target);
  }

  /**
   * Returns the state to leave at at. Cells that no longer resolve stay as they are. Cane keeps
   * its root and clears the cells above. A replanting crop clears non-root parts and turns the
   * root into the seed form when one is set. Otherwise age drops to the reset value and extra age
   * properties to their minimum.
   */
  @Override public BlockState afterHarvest(ServerLevel level, BlockPos at, BlockState state) {
    PackCropProfiles.Profile profile = PackCropProfiles.get(state);
    CropAdapter.Target target = resolve(level, at);
    if (target == null) {
      return state;
    }
    if (profile.mode().equals("cane")) {
      return at.equals(target.root()) ? state : Blocks.f_50016_.m_49966_();
    }
    if (profile.replant()) {
      if (!at.equals(target.root())) {
        return Blocks.f_50016_.m_49966_();
      }
      if (profile.seed() != null) {
        return form(level, at, state, profile.seed());
      }
    }
    int resetAge = profile.reset();
    // For @bountiful_trellis the reset age comes from the block's own harvestResetAge field
    // instead of the profile.
    if (profile.produce().contains("@bountiful_trellis")) {
      try {
        resetAge = (Integer) field(state.m_60734_(), "harvestResetAge");
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException(ex);
      }
    }
    BlockState reset = property(state, profile.age(), String.valueOf(resetAge));
    for (String extra : profile.ageProperties()) {
      Property<?> extraProperty = reset.m_60734_().m_49965_().m_61081_(extra);
      if (extraProperty instanceof IntegerProperty ageProp) {
        reset = reset.m_61124_((Property) ageProp, Collections.min(ageProp.m_6908_()));
      }
    }
    return reset;
  }

  @Override public List<ItemStack> drops(
    ServerLevel level, BlockPos at, BlockState state, ServerPlayer player, ItemStack tool
  ) {
    PackCropProfiles.Profile profile = PackCropProfiles.get(state);
    CropAdapter.Target resolved = resolve(level, at);
    if (resolved == null) {
      return List.of();
    }
    if (profile.mode().equals("cane") && at.equals(resolved.root())) {
      return List.of();
    }
    if (profile.onlyPart().equals("lower") && !at.equals(resolved.root())) {
      return List.of();
    }
    if (profile.onlyPart().equals("upper") && at.equals(resolved.root())) {
      return List.of();
    }
    if (profile.produce().contains("@tavern_grape")) {
      try {
        Object getter = field(state.m_60734_(), "shearResult");
        if (getter instanceof Supplier<?> supplier
          && supplier.get() instanceof ItemStack nativeDrop) {
          ArrayList<ItemStack> out = new ArrayList<>();
          out.add(nativeDrop.m_41777_());
          // A 30% roll adds a second stack next to the copied native drop; the bounded roll gives
          // 0 to 2, so the count is 1 to 3.
          if (level.f_46441_.m_188501_() < 0.3f) {
            out.add(new ItemStack(
              ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("kaleidoscope_tavern:green_grape")),
              1 + level.f_46441_.m_188503_(3)));
          }
          return out;
        }
        return List.of();
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Unsupported Kaleidoscope Tavern grape API", ex);
      }
    }
    if (profile.produce().size() == 1
      && profile.produce().get(0).startsWith("@item_field:")) {
      try {
        Object item = field(
          state.m_60734_(), profile.produce().get(0).substring("@item_field:".length()));
        if (item instanceof Supplier<?> supplier) {
          item = supplier.get();
        }
        if (!(item instanceof Item fruit) || fruit == Items.f_41852_) {
          return List.of();
        }
        // The count is uniform from minCount to maxCount inclusive; for example, 2 and 4 give 2
        // plus a roll of 0 to 2.
        return List.of(new ItemStack(
          fruit,
          profile.minCount()
            + level.f_46441_.m_188503_(profile.maxCount() - profile.minCount() + 1)));
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Unsupported native crop item API", ex);
      }
    }
    if (profile.produce().contains("@bountiful_trellis")) {
      try {
        Object item = field(state.m_60734_(), "berryItem");
        // When berryItem is unset, the item is looked up by name: the namespace comes from the
        // crop object's getId and the path from the berryItemID field.
        if (item == null) {
          Object crop = field(state.m_60734_(), "crop");
          String namespace = (String) crop.getClass().getMethod("getId").invoke(crop);
          item = ForgeRegistries.ITEMS.getValue(
            new ResourceLocation(
              namespace, (String) field(state.m_60734_(), "berryItemID")));
        }
        if (!(item instanceof Item fruit) || fruit == Items.f_41852_) {
          return List.of();
        }
        // Gives one or two items.
        return List.of(new ItemStack(fruit, 1 + level.f_46441_.m_188503_(2)));
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Unsupported Bountiful Fares trellis API", ex);
      }
    }
    if (!profile.produce().isEmpty()) {
      ArrayList<ItemStack> out = new ArrayList<>();
      // Each listed item gets its own independent count roll.
      for (String name : profile.produce()) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(name));
        if (item != null) {
          out.add(new ItemStack(
            item,
            profile.minCount()
              + level.f_46441_.m_188503_(profile.maxCount() - profile.minCount() + 1)));
        }
      }
      return out;
    }
    return CropAdapter.super.drops(level, at, state, player, tool).stream()
      .filter(stack -> {
        String itemId = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        return !profile.ignoreItems().contains(itemId)
          && (profile.dropItems().isEmpty() || profile.dropItems().contains(itemId));
      })
      .toList();
  }

  /**
   * Walks from the owner's class up through its superclasses and opens access on the first field
   * with this name. If no class declares it, NoSuchFieldException is thrown, which the callers
   * rewrap as IllegalStateException.
   */
  private static Object field(Object owner, String name) throws ReflectiveOperationException {
    Class<?> c = owner.getClass();
    while (c != null) {
      try {
        Field declared = c.getDeclaredField(name);
        declared.setAccessible(true);
        return declared.get(owner);
      } catch (NoSuchFieldException missing) {
        c = c.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }

  private PackCropAdapter() {
  }
}
