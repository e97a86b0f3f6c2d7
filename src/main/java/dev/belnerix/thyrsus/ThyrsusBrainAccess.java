/*
 * Lets callers hand an owning Mob to any object implementing this single-method interface.
 */
package dev.belnerix.thyrsus;

import net.minecraft.world.entity.Mob;

public interface ThyrsusBrainAccess {
	void thyrsus$owner(Mob owner);
}
