/*
 * A cubic hitbox part of a ColchianDragon that follows one sampled point of the dragon's body. The
 * sample index and half-size are fixed at construction, and locate() has to be called to move the
 * cube onto the current point from DragonBody.point. Damage it receives is passed to the parent
 * with the same source and amount, and it keeps no data of its own.
 */
package dev.belnerix.dragon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class DragonRegion extends PartEntity<ColchianDragon> {
  public final int sample;
  private final double radius;

  public DragonRegion(ColchianDragon parent, int sample, double radius) {
    super(parent);
    this.sample = sample;
    this.radius = radius;
  }

  @Override protected void m_8097_() {}
  @Override protected void m_7378_(CompoundTag tag) {}
  @Override protected void m_7380_(CompoundTag tag) {}
  @Override public boolean m_6087_() { return getParent().m_6084_(); }
  @Override public boolean m_6097_() { return getParent().m_6084_(); }
  @Override public boolean m_7306_(Entity e) { return e == this || e == getParent(); }
  @Override public boolean m_6469_(DamageSource s, float amount) { return getParent().m_6469_(s, amount); }
  @Override public boolean m_142391_() { return false; }

  // Centres this part's cube on the body sample point
  public void locate() {
    Vec3 v = DragonBody.point(getParent(), sample);
    // The position is the cube's bottom centre, so with radius 1.5 and a sample at y 70 the
    // position is y 68.5 and the box spans y 68.5 to 71.5.
    m_6034_(v.f_82479_, v.f_82480_ - radius, v.f_82481_);
    m_20011_(new AABB(v.f_82479_ - radius, v.f_82480_ - radius, v.f_82481_ - radius, v.f_82479_ + radius, v.f_82480_ + radius, v.f_82481_ + radius));
  }
}
