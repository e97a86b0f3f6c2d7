/*
 * Mixed-in accessor that returns the entity a tracked object refers to.
 */
package dev.belnerix.protection;

import net.minecraft.world.entity.Entity;

public interface GuardTrackedAccess {
  Entity oe$entity();
}
