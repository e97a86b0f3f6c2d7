/*
 * Keeps a persistent set of UUIDs named "belnerix_dragon_corrosion". It is fetched from the data
 * storage of the level returned by m_129783_, so the same instance is used whichever ServerLevel
 * is passed in. load rebuilds the set from the "Cleared" list, and m_7176_ writes it back.
 */
package dev.belnerix.dragon;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CorrosionTombstones extends SavedData {
  public final Set<UUID> cleared = new HashSet<>();

  public static CorrosionTombstones get(ServerLevel level) {
    // The level's data storage returns the existing instance, or loads or constructs an empty one
    // if none exists.
    return level.m_7654_().m_129783_().m_8895_()
        .m_164861_(CorrosionTombstones::load, CorrosionTombstones::new,
            "belnerix_dragon_corrosion");
  }

  static CorrosionTombstones load(CompoundTag tag) {
    var result = new CorrosionTombstones();
    // 11 is the int-array tag type used for stored UUIDs
    for (Tag element : tag.m_128437_("Cleared", 11)) {
      result.cleared.add(NbtUtils.m_129233_(element));
    }
    return result;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag tag) {
    ListTag list = new ListTag();
    // Each UUID is written as its own list element, the same form load reads back.
    for (UUID id : cleared) list.add(NbtUtils.m_129226_(id));
    tag.m_128365_("Cleared", list);
    return tag;
  }
}
