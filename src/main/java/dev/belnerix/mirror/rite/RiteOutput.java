/*
 * Halves damage whose ultimate cause is an entity for which RiteRules.active is true. owner
 * follows owner links back to the cause; factor returns 0.5 for such a cause and 1.0 otherwise.
 * apply multiplies only finite amounts, leaving NaN and infinities unchanged.
 */
package dev.belnerix.mirror.rite;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;

public final class RiteOutput {
    public static boolean installed;

    // Follows owner links (pets, projectiles) up to five steps to find who caused the damage.
    public static LivingEntity owner(DamageSource source) {
        // Prefers the entity credited with the damage; if there is none, it falls back to the
        // owner of the projectile that hit.
        Entity entity = source.m_7639_();
        if (entity == null && source.m_7640_() instanceof Projectile projectile) {
            entity = projectile.m_19749_();
        }
        HashSet<UUID> seen = new HashSet<>();
        // The seen set stops owner cycles. Example: damage from a wolf owned by a player moves
        // from the wolf to its owner and returns that player on the second step.
        for (int i = 0; i < 5 && entity != null && seen.add(entity.m_20148_()); i++) {
            if (entity instanceof ServerPlayer player) {
                return player;
            }
            if (entity instanceof OwnableEntity owned) {
                entity = owned.m_269323_();
            } else if (entity instanceof Projectile projectile) {
                entity = projectile.m_19749_();
            } else {
                break;
            }
        }
        // When the chain ends at a non-player, or stops after five steps or a cycle, the last
        // entity is returned if it is living.
        return entity instanceof LivingEntity living ? living : null;
    }

    public static float factor(DamageSource source) {
        LivingEntity owner = owner(source);
        return owner != null && RiteRules.active(owner) ? 0.5F : 1.0F;
    }

    public static float apply(DamageSource source, float amount) {
        return Float.isFinite(amount) ? amount * factor(source) : amount;
    }

    private RiteOutput() {
    }
}
