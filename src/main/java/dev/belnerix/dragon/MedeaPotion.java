/*
 * A thrown potion projectile meant for ColchianDragon. On the server, each tick tests the segment
 * from the old to the new position against the dragon's body samples, so a shot through the long
 * body counts as a hit. On impact, every nearby living dragon close enough, and either in clear
 * line from the impact to its mouth or hit directly, gets applyPotion. A level event follows and
 * the projectile ends.
 */
package dev.belnerix.dragon;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class MedeaPotion extends ThrowableItemProjectile {
  public MedeaPotion(EntityType<? extends MedeaPotion> type, Level l) { super(type, l); }
  @Override protected Item m_7881_() { return DragonModule.POTION.get(); }
  @Override protected float m_7139_() { return .05F; }
  @Override public void m_8119_() {
    // The position before movement is kept to form this tick's swept path.
    Vec3 before = m_20182_();
    super.m_8119_();
    if (m_9236_().f_46443_ || m_213877_()) return;
    // Hit the first dragon whose body segments were crossed during this tick's movement
    for (ColchianDragon d : m_9236_().m_6443_(ColchianDragon.class, m_20191_().m_82400_(30), Entity::m_6084_)) {
      // Each body sample becomes a box of half-size .85, tested against the path with a .15
      // margin.
      if (DragonBody.segments(d).stream().anyMatch(v -> DragonBody.swept(new AABB(v, v).m_82400_(.85),
          before, m_20182_(), .15))) {
        m_6532_(new EntityHitResult(d, m_20182_()));
        return;
      }
    }
  }
  @Override protected void m_6532_(HitResult result) {
    super.m_6532_(result);
    if (m_9236_().f_46443_) return;
    Vec3 at = result.m_82450_();
    for (ColchianDragon d : m_9236_().m_6443_(ColchianDragon.class, new AABB(at, at).m_82400_(30), Entity::m_6084_)) {
      // A dragon qualifies within 3 blocks of its box or within 4 blocks (16 squared) of a body
      // sample. If blocks obstruct the line from the impact to its mouth, it still counts only if
      // the hit entity was the dragon itself or one of its DragonRegion parts.
      boolean geometric = d.m_20191_().m_82400_(3).m_82390_(at) || DragonBody.segments(d).stream()
          .anyMatch(v -> v.m_82557_(at) < 16);
      // An obstructed line to the mouth only counts when the dragon itself was hit directly
      if (!geometric || m_9236_().m_45547_(new ClipContext(
          at, DragonBody.mouth(d), ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS
          && (!(result instanceof EntityHitResult eh)
          || eh.m_82443_() != d && (!(eh.m_82443_() instanceof DragonRegion r) || r.getParent() != d)))
        continue;
      // Every qualifying dragon within 30 blocks is affected, so one potion can reach more than
      // one.
      d.applyPotion();
    }
    // The level event and the removal happen whether or not any dragon qualified.
    m_9236_().m_46796_(2002, m_20183_(), 0x654895);
    m_146870_();
  }

  @Override public Packet<ClientGamePacketListener> m_5654_() {
    // The spawn packet comes from NetworkHooks, so clients create this modded entity type.
    return NetworkHooks.getEntitySpawningPacket(this);
  }
}
