// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: block/entity hit tests along a projectile's path.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult m_278158_(Entity projectile, Predicate<Entity> canHit) {
        Vec3 motion = projectile.m_20184_();
        Level level = projectile.m_9236_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        HitResult entityHit = m_37304_(level, projectile, from, to, projectile.m_20191_().m_82369_(motion).m_82400_(1.0D), canHit);
        return entityHit != null ? entityHit : hit;
    }

    /** First entity (box grown by 0.3) the segment passes through, nearest to its start. */
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> canHit) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity e : level.m_6249_(projectile, area, canHit)) {
            Optional<Vec3> clip = e.m_20191_().m_82400_(0.3F).m_82371_(from, to);
            if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best) {
                    found = e;
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found);
    }

    /** Ray pick from an eye: the nearest entity whose pick box the ray enters, within maxDistanceSqr. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> canHit, double maxDistanceSqr) {
        Level level = shooter.m_9236_();
        double best = maxDistanceSqr;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity e : level.m_6249_(shooter, area, canHit)) {
            AABB box = e.m_20191_().m_82400_(e.m_6143_());
            Optional<Vec3> clip = box.m_82371_(from, to);
            if (box.m_82390_(from)) {
                if (best >= 0.0D) {
                    found = e;
                    foundAt = clip.orElse(from);
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best) {
                    found = e;
                    foundAt = clip.get();
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }
}
