/*
 * Chooses the origin and direction for a hit rift. atSurface searches living entities near the
 * contact, excluding ownerId, and measures the contact's distance to each of their box faces. It
 * keeps the closest face within 0.16 whose normal opposes the attack. If no face qualifies, it
 * uses HitRiftShape.outside with the attack direction unchanged.
 */
package dev.belnerix.client.vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HitRiftPlacement {
    public record Placement(Vec3 origin, Vec3 direction) {}
    private static final Vec3[] NORMALS = {
        new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, -1, 0),
        new Vec3(0, 1, 0), new Vec3(0, 0, -1), new Vec3(0, 0, 1) };

    public static Placement atSurface(ClientLevel level, Vec3 contact, Vec3 attackDirection, int ownerId) {
        // A direction that fails the 1.0E-8 check is replaced by (0, 0, -1) instead of being used
        // as given.
        Vec3 direction = attackDirection.m_82556_() > 1.0E-8 ? attackDirection.m_82541_() : new Vec3(0, 0, -1);
        Vec3 bestNormal = null; double bestDistance = 0.16;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, AABB.m_165882_(contact, 0.32, 0.32, 0.32),
                e -> e.m_19879_() != ownerId && !e.m_213877_())) {
            AABB box = entity.m_20191_(); if (!box.m_82400_(0.08).m_82390_(contact)) continue;
            // The six entries must stay in the same face order as NORMALS, because the loop below
            // pairs them by index.
            double[] distance = {Math.abs(contact.f_82479_ - box.f_82288_), Math.abs(contact.f_82479_ - box.f_82291_),
                Math.abs(contact.f_82480_ - box.f_82289_), Math.abs(contact.f_82480_ - box.f_82292_),
                Math.abs(contact.f_82481_ - box.f_82290_), Math.abs(contact.f_82481_ - box.f_82293_)};
            // The nearest face whose normal points back against the attack is the struck face.
            for (int i = 0; i < NORMALS.length; i++) {
                // The -0.15 limit rejects faces that are edge-on or facing away. bestDistance
                // carries across entities, so the closest qualifying face among all of them wins.
                if (distance[i] < bestDistance && NORMALS[i].m_82526_(direction) < -0.15) { bestDistance = distance[i]; bestNormal = NORMALS[i]; }
            }
        }
        if (bestNormal == null) return new Placement(HitRiftShape.outside(contact, direction), direction);
        // Tilt the attack direction into the struck face.
        Vec3 slash = direction.m_82490_(0.65).m_82546_(bestNormal.m_82490_(0.35)).m_82541_();
        // The origin sits 0.035 out along the struck face's normal, and the tilted slash becomes
        // the sprite direction.
        return new Placement(contact.m_82549_(bestNormal.m_82490_(0.035)), slash);
    }

    private HitRiftPlacement() {}
}
