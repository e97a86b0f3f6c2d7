/*
 * Accessor that GuardWorld casts a level's entity manager to, so it can check an entity's
 * consistency and visibility and repair its entry.
 */
package dev.belnerix.protection;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.Visibility;

public interface GuardManagerAccess {
  boolean oe$consistent(Entity entity);

  Visibility oe$visibility(Entity entity);

  void oe$repair(Entity entity);
}
