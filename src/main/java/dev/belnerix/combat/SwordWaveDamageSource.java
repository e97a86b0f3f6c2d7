/*
 * Sword-wave damage source that adds a critical multiplier and a Looting level to
 * ImaginationDamageSource. The shorter constructors fill in defaults and pass down to the full
 * one.
 */
package dev.belnerix.combat;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Sword-wave damage source carrying its critical multiplier and Looting level. */
public final class SwordWaveDamageSource extends ImaginationDamageSource {
    private final float criticalMultiplier;
    private final int looting;

    public SwordWaveDamageSource(Holder<DamageType> type,
                                 Entity projectile, Player owner, float criticalMultiplier) {
        // Looting defaults to the owner's enchantment level read at construction, fixing it for
        // this source.
        this(type, projectile, owner, criticalMultiplier,
                EnchantmentHelper.m_44930_(owner));
    }

    public SwordWaveDamageSource(Holder<DamageType> type,
                                 Entity projectile, Player owner, float criticalMultiplier, int looting) {
        // Defaults to swing id 0 and no critical flag.
        this(type, projectile, owner, criticalMultiplier, looting, 0, false);
    }

    public SwordWaveDamageSource(Holder<DamageType> type, Entity projectile, Player owner,
                                 float criticalMultiplier, int looting, int swingId, boolean critical) {
        // Direction comes from the projectile's m_20184_ vector, and the intended target is always
        // null.
        super(type, projectile, owner, swingId, critical,
                projectile.m_20184_().m_82541_(), null);
        this.criticalMultiplier = criticalMultiplier;
        // Negative levels are stored as 0.
        this.looting = Math.max(0, looting);
    }

    public float criticalMultiplier() {
        return criticalMultiplier;
    }

    /** Looting level given at creation, never negative. */
    public int looting() {
        return looting;
    }
}
