/*
 * Arrow damage source that carries a tag of shot flags and derives the shot's properties from it,
 * such as true-shot status, Titan level and critical multiplier.
 */
package dev.belnerix.combat;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.jetbrains.annotations.Nullable;

public final class ArtemisArrowDamageSource extends DamageSource {
    private final CompoundTag shot;
    ArtemisArrowDamageSource(Holder<DamageType> type, AbstractArrow arrow, @Nullable Entity owner, CompoundTag shot) { super(type, arrow, owner); this.shot = shot.m_6426_(); }
    /**
     * Titan counts only on awakened shots and is clamped to 0..2.
     */
    public int titanLevel() { return isAwakened() ? Math.max(0, Math.min(2, shot.m_128451_("Titan"))) : 0; }
    /**
     * A critical shot gives 0.60 at Titan 2 and 0.40 at Titan 1; every other shot gives 0.
     */
    public float magicFraction() { return isCriticalShot() ? titanLevel() == 2 ? 0.60F : titanLevel() == 1 ? 0.40F : 0.0F : 0.0F; }
    public boolean isAwakened() { return shot.m_128471_("Awakened"); }
    public boolean isTrueShot() { return shot.m_128471_("TrueShot") && (isAwakened() || shot.m_128471_("Forged")); }
    public boolean isForestShot() { return shot.m_128471_("Forest"); }
    public boolean isNightShot() { return shot.m_128471_("Night"); }
    public boolean isCriticalShot() { return shot.m_128471_("Critical"); }
    /**
     * Order of precedence: a stored RiteCriticalMultiplier, then the forge-level overload of
     * criticalDamage, then the plain one; non-critical shots give 1.0.
     */
    public float criticalMultiplier() { return isCriticalShot() && shot.m_128441_("RiteCriticalMultiplier") ? shot.m_128457_("RiteCriticalMultiplier") : isCriticalShot() ? shot.m_128441_("ForgeLevel") ? BowCombatEvents.criticalDamage(isAwakened(), shot.m_128451_("ForgeLevel"), isForestShot(), isNightShot()) : BowCombatEvents.criticalDamage(isAwakened(), isForestShot(), isNightShot()) : 1.0F; }
    /**
     * Null when the shot has no BowId UUID.
     */
    @Nullable public UUID bowIdentity() { return shot.m_128403_("BowId") ? shot.m_128342_("BowId") : null; }
}
