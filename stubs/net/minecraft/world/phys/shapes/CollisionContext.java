// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: who is asking for a collision shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** empty */ static CollisionContext m_82749_() { return EntityCollisionContext.EMPTY; }
    /** of(entity) */ static CollisionContext m_82750_(Entity e) { return new EntityCollisionContext(e); }
}
