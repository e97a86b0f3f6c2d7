/*
 * Accessors that arrow entities are cast to, for reading and writing per-arrow effect state such
 * as the moon style.
 */
package dev.belnerix.effects;

import net.minecraft.world.phys.Vec3;

public interface ArrowVfxDataAccess {
    int belnerix$moonStyle();
    void belnerix$moonStyle(int value);
    Vec3 belnerix$contact();
    boolean imaginationkiller$hasStarTrail();
    boolean imaginationkiller$isInGround();
    void imaginationkiller$setStarTrail(boolean value);
}
