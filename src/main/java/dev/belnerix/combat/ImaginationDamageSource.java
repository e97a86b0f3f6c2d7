/*
 * Carries one swing's id, direction, intended target and critical state through damage handling,
 * and fixes at construction whether the hit came from a verified weapon. The public constructor
 * covers direct player hits. The protected one lets a projectile be the direct entity, and a
 * SwordWaveEntity supplies its own weapon snapshot. Only the critical and confirmed flags change
 * later, and neither is ever reset.
 */
package dev.belnerix.combat;

import dev.belnerix.ModItems;
import dev.belnerix.entity.SwordWaveEntity;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Damage source for one Imagination Killer EX swing.
 *
 * <p>Weapon verification is fixed at construction: a sword wave carries its own snapshot, and a
 * direct hit counts only while the killer is in the owner's main hand.
 */
public class ImaginationDamageSource extends DamageSource {
    private final int swingId;
    private final boolean verifiedWeapon;
    private final boolean nativeCritical;
    private final Vec3 direction;
    @Nullable private final Entity intendedTarget;
    private boolean fixedCritical;
    private boolean confirmed;

    /**
     * Exact runtime-class comparison, so any subclass other than SwordWaveDamageSource reports
     * false even when the construction check passed.
     */
    public final boolean verifiedWeapon() { return this.verifiedWeapon && (this.getClass() == ImaginationDamageSource.class || this.getClass() == SwordWaveDamageSource.class); }

    public ImaginationDamageSource(Holder<DamageType> type, Player attacker, int strokeId,
        boolean vanillaCritical, Vec3 direction, @Nullable Entity intendedTarget) {
        this(type, attacker, attacker, strokeId, vanillaCritical, direction, intendedTarget);
    }

    protected ImaginationDamageSource(Holder<DamageType> type, Entity direct, Player owner,
        int strokeId, boolean vanillaCritical, Vec3 direction, @Nullable Entity intendedTarget) {
        super(type, direct, owner);
        // A direct hit is verified only when direct and owner are the same entity and the owner's
        // m_21205_() passes m_150930_ for IMAGINATION_KILLER_EX.
        this.verifiedWeapon = direct instanceof SwordWaveEntity wave ? wave.exWeaponSnapshot()
            : direct == owner && owner.m_21205_().m_150930_(ModItems.IMAGINATION_KILLER_EX.get());
        // Clamps negative stroke ids, e.g. -5 becomes 0, so swingId() is never negative.
        this.swingId = Math.max(0, strokeId);
        this.nativeCritical = vanillaCritical;
        this.direction = direction;
        this.intendedTarget = intendedTarget;
    }

    public int swingId() { return this.swingId; }
    public Vec3 direction() { return this.direction; }
    @Nullable public Entity intendedTarget() { return this.intendedTarget; }

    public void markFixedCritical(float multiplier) { this.fixedCritical = multiplier > 1.0F; }
    /** Critical flags as a bitset: 1 fixed EX critical, 2 native player critical. */
    public int criticalFlags() { return (this.fixedCritical ? 1 : 0) | (this.nativeCritical ? 2 : 0); }
    /**
     * Latching OR: after a positive finite amount, later zero, NaN or infinite amounts cannot
     * clear it.
     */
    public void confirm(float amount) { this.confirmed |= amount > 0.0F && Float.isFinite(amount); }
    public boolean confirmed() { return this.confirmed; }
}
