/*
 * Mixed-in accessor that GuardWorld casts a server level to, to reach its entity manager, entity
 * tick list and set of navigating mobs.
 */
package dev.belnerix.protection;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public interface GuardWorldAccess {
  PersistentEntitySectionManager<Entity> oe$manager();

  EntityTickList oe$ticks();

  Set<Mob> oe$navigators();
}
