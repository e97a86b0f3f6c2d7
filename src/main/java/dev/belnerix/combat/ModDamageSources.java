/*
 * Factory methods build each mod damage source and resolve its damage-type holder from the level
 * of the entity involved. ex and wave both use CombatEvents.IMAGINATION_CUT, so a direct EX hit
 * and a sword wave share one damage type and differ only in source class. spear picks its key from
 * the context's absoluteStrike flag, and arrow takes its key from the caller.
 */
package dev.belnerix.combat;

import dev.belnerix.ares.AresDamageSource;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ModDamageSources {
    private ModDamageSources() {}

    public static Holder<DamageType> holder(Level level, ResourceKey<DamageType> key) {
        // Resolves the key against the registry of the given level on every call, so callers pass
        // the level of the entity that the source belongs to.
        return level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(key);
    }

    public static ImaginationDamageSource ex(Player attacker, int swingId, boolean critical, Vec3 direction,
        @Nullable Entity intendedTarget) {
        return new ImaginationDamageSource(
            holder(attacker.m_9236_(), CombatEvents.IMAGINATION_CUT), attacker, swingId, critical,
            direction, intendedTarget);
    }

    /**
     * Package-private, like arrow, so only the combat package can build spear and arrow sources.
     */
    static SpearDamageSource spear(Player owner, SpearCombatEvents.AttackContext context) {
        return new SpearDamageSource(
            holder(owner.m_9236_(), context.absoluteStrike
                ? SpearCombatEvents.SPEAR_ABSOLUTE_STRIKE : SpearCombatEvents.SPEAR_STRIKE), owner, context);
    }

    static ArtemisArrowDamageSource arrow(AbstractArrow arrow, @Nullable Entity shooter,
        CompoundTag signedProof, ResourceKey<DamageType> key) {
        return new ArtemisArrowDamageSource(holder(arrow.m_9236_(), key), arrow, shooter, signedProof);
    }

    public static SwordWaveDamageSource wave(Entity projectile, Player attacker, float power,
        int looting, int swingId, boolean nativeCritical) {
        return new SwordWaveDamageSource(
            holder(projectile.m_9236_(), CombatEvents.IMAGINATION_CUT), projectile, attacker, power,
            looting, swingId, nativeCritical);
    }

    /**
     * No holder lookup here; AresDamageSource receives only the attacker and the divine flag.
     */
    public static AresDamageSource ares(Player attacker, boolean divine) {
        return new AresDamageSource(attacker, divine);
    }
}
