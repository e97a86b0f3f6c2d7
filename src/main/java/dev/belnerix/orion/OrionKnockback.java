/*
 * Raises knockback by 1.30 and redirects it for hits dealt through hurt. A thread-local chain of
 * Hit records marks which victim is being hit, so apply, as a LivingKnockBackEvent listener,
 * touches only those events, and nested hurt calls restore the outer hit.
 */
package dev.belnerix.orion;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

public final class OrionKnockback {
    private static final float MULTIPLIER = 1.30f;
    private record Hit(LivingEntity victim, Vec3 incoming, Hit parent) {}
    private static final ThreadLocal<Hit> CURRENT = new ThreadLocal<>();

    public static boolean hurt(LivingEntity victim, OrionDamageSource source) {
        Hit parent = CURRENT.get();
        // The incoming point is taken from the source's m_7270_.
        CURRENT.set(new Hit(victim, source.m_7270_(), parent));
        try { return victim.m_6469_(source, source.input()); }
        finally {
            // The outer hit is restored, or the slot is cleared, so no stale hit is left on the
            // thread after the call or after an exception.
            if (parent == null) CURRENT.remove();
            else CURRENT.set(parent);
        }
    }

    public static void apply(LivingKnockBackEvent event) {
        Hit hit = CURRENT.get();
        // Events for any other entity, or when the level's f_46443_ is set, are left unchanged.
        if (hit == null || hit.victim != event.getEntity() || hit.victim.m_9236_().f_46443_) return;
        event.setStrength(event.getStrength() * MULTIPLIER);
        Vec3 away = hit.incoming.m_82546_(hit.victim.m_20182_()).m_82542_(1, 0, 1);
        // A near-zero horizontal vector, as when the incoming point sits straight above the
        // victim, keeps the event's own ratio.
        if (away.m_82556_() > 1.0E-8) {
            event.setRatioX(away.f_82479_);
            event.setRatioZ(away.f_82481_);
        }
    }

    private OrionKnockback() {}
}
