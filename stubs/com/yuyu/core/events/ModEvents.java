// Stand-in for Yuyu core's com.yuyu.core.events.ModEvents (mixin target): its projectile impact handler.
package com.yuyu.core.events;

import net.minecraftforge.event.entity.ProjectileImpactEvent;

public final class ModEvents {
    private ModEvents() {}

    /** Yuyu consumes projectiles on impact: the projectile is discarded and the impact cancelled. */
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        event.getProjectile().m_146870_();
        event.setCanceled(true);
    }
}
