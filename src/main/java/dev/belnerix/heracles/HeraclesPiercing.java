/*
 * Maps a struck part of a multipart entity to the entity that owns it.
 */
package dev.belnerix.heracles;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.entity.PartEntity;

public final class HeraclesPiercing {
    // Resolves multipart entity pieces to their root parent.
    public static Entity victim(Entity entity) {
        while (entity instanceof PartEntity<?> part && part.getParent() != entity) entity = part.getParent();
        return entity;
    }

    private HeraclesPiercing() {
    }
}
