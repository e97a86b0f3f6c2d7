/*
 * A child hitbox of the fighter that passes any damage it takes to its parent and records where
 * the hit landed. It keeps no saved data, and HurtRegions moves it through locate on each update.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/** Cubic hitbox placed along the fighter's rig; damage is forwarded to the parent. */
public final class HurtRegion extends PartEntity<KyknosFighter> {
    public final int bone;
    public final float radius;

    HurtRegion(KyknosFighter parent, int bone, float radius) {
        super(parent);
        this.bone = bone;
        this.radius = radius;
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag t) {}
    @Override protected void m_7380_(CompoundTag t) {}
    /**
     * Both checks return the parent's m_6084_(), so the regions stop responding at the same moment
     * as their fighter.
     */
    @Override public boolean m_6087_() { return getParent().m_6084_(); }
    @Override public boolean m_6097_() { return getParent().m_6084_(); }

    @Override
    public boolean m_7306_(Entity e) {
        // This region and its parent compare as the same entity here; any other entity does not.
        return e == this || e == getParent();
    }

    @Override
    public boolean m_6469_(DamageSource s, float amount) {
        KyknosFighter k = getParent();
        var old = k.contactPoint;
        // contactPoint is restored in finally, so a nested or throwing call leaves the earlier
        // value in place.
        k.contactPoint = m_20191_().m_82399_();
        try { return k.m_6469_(s, amount); } finally { k.contactPoint = old; }
    }

    public void locate(Vec3 p) {
        // The box reaches radius on each side of p, so a radius of 0.14 gives a 0.28 cube, while
        // the entity position is set radius below p.
        m_6034_(p.f_82479_, p.f_82480_ - radius, p.f_82481_);
        m_20011_(new AABB(p.f_82479_ - radius, p.f_82480_ - radius, p.f_82481_ - radius,
                p.f_82479_ + radius, p.f_82480_ + radius, p.f_82481_ + radius));
    }

    @Override public boolean m_142391_() { return false; }
}
