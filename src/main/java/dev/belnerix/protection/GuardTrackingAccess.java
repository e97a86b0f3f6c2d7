/*
 * Mixed-in accessor that reports whether a tracker currently tracks a given entity.
 */
package dev.belnerix.protection;

import net.minecraft.world.entity.Entity;

public interface GuardTrackingAccess {
  boolean oe$tracks(Entity entity);
}
