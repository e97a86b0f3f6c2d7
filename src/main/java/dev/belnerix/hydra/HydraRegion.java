/*
 * A part entity of a HydraEntity with a fixed radius: it forwards damage to the parent, treats
 * itself and the parent as the same entity, and locate places it as a cube twice the radius wide
 * around a point.
 */
package dev.belnerix.hydra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class HydraRegion extends PartEntity<HydraEntity> {
    /**
     * Half the box width on each axis, fixed at construction.
     */
    final float radius;

    HydraRegion(HydraEntity parent, float radius) {
        super(parent);
        this.radius = radius;
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public boolean m_6087_() { return getParent().m_6084_(); }
    @Override public boolean m_6097_() { return getParent().m_6084_(); }
    @Override public boolean m_7306_(Entity entity) { return entity == this || entity == getParent(); }
    /**
     * Hits on this part go to the parent's damage method, and its result is returned.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { return getParent().m_6469_(source, amount); }
    @Override public boolean m_142391_() { return false; }

    void locate(Vec3 position) {
        // The position is radius below the center, on the box's lower face; e.g. center height 10
        // and radius 1.5 give 8.5, with the box spanning 8.5 to 11.5.
        m_6034_(position.f_82479_, position.f_82480_ - radius, position.f_82481_);
        m_20011_(new AABB(position.f_82479_ - radius, position.f_82480_ - radius, position.f_82481_ - radius, position.f_82479_ + radius, position.f_82480_ + radius, position.f_82481_ + radius));
    }
}
