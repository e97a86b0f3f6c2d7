/*
 * A contact hook for implementations to expose on a projectile.
 */
package dev.belnerix.heracles;

import net.minecraft.world.entity.Entity;

public interface HeraclesPiercingAccess {
    boolean heracles$contact(Entity target);
}
