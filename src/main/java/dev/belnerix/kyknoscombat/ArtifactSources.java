/*
 * Sorts damage sources into kinds and turns each kind into a DamagePolicy. classify checks for a
 * verified Ex source first, then for pairs of damage-type id and class name, reading flags from
 * the source by reflection. A source implementing DamagePolicySource supplies its own policy
 * instead, but its defense bypass is dropped unless it is a verified Ex source.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.kyknoscombat.api.DamagePolicySource;

import java.util.Objects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Maps artifact damage sources to narrow damage policies. Sources are matched
 *  by exact damage type and class name, so a foreign bypass-armor tag alone is
 *  not enough to get one. */
public final class ArtifactSources {
    public enum Kind { ORDINARY, EX, LUNAR, SPEAR }
    private ArtifactSources() {}
    /**
     * Walks the source's class and every superclass, so a subclass of the named class in
     * dev.belnerix.combat also matches.
     */
    private static boolean named(DamageSource source, String name) {
        for (Class<?> c = source.getClass(); c != null;
                c = c.getSuperclass())
            if (c.getName().equals("dev.belnerix.combat." + name))
                return true;
        return false;
    }
    /**
     * Compares the full id of the source's damage type with belnerix:path; an absent key gives
     * false.
     */
    private static boolean type(DamageSource source, String path) {
        return source.m_269150_().m_203543_()
                .map(k -> k.m_135782_().toString()
                        .equals("belnerix:" + path))
                .orElse(false);
    }
    /**
     * Order settles overlaps: a verified Ex source is EX even when it also carries Artemis or
     * spear markers.
     */
    public static Kind classify(DamageSource source) {
        if (BossDamagePolicy
                .verifiedEx(source)) return Kind.EX;
        if (type(source, "artemis_true_arrow")
                && named(source, "ArtemisArrowDamageSource")) {
            // A true-arrow source whose isTrueShot is not TRUE falls through to the later checks;
            // a missing method throws instead of quietly giving ORDINARY.
            try { if (Boolean.TRUE.equals(source.getClass()
                    .getMethod("isTrueShot").invoke(source))) return Kind.LUNAR; }
            catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unsupported Artemis adapter", e); }
        }
        if (source.m_7639_() instanceof Player
                && (type(source, "spear_strike")
                || type(source, "spear_absolute_strike"))
                && named(source, "SpearDamageSource")) return Kind.SPEAR;
        return Kind.ORDINARY;
    }

    /** Reads the minimum damage of an Achilles spear sweep reflectively; other
     *  sources have no minimum. */
    public static float spearMinimum(DamageSource source, float maxHealth) {
        if (classify(source) != Kind.SPEAR) return 0F;
        try {
            Class<?> c = source.getClass();
            if (!Boolean.TRUE.equals(c.getMethod("isSweep").invoke(source)))
                return 0F;
            float min = ((Number) c.getMethod("minimumDamage")
                    .invoke(source)).floatValue();
            // Awakened sweeps deal at least 1% of max health: with maxHealth 500 and a minimum of
            // 2, min becomes 5.
            if (Boolean.TRUE.equals(c.getMethod("isAwakened")
                    .invoke(source))) min = Math.max(min, maxHealth * .01F);
            // A non-positive minimum, or one DivineConfig.abnormal flags for this max health,
            // yields 0, meaning no minimum.
            return min > 0F && !DivineConfig.abnormal(min, maxHealth) ? min : 0F;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "Unsupported Achilles minimum-damage adapter", e);
        }
    }

    /** Sources that declare their own policy are honored first; others are
     *  classified by their exact artifact markers. */
    public static DamagePolicy policy(
            DamageSource source, LivingEntity target) {
        if (source instanceof DamagePolicySource known) {
            // A null policy from the source throws NullPointerException here.
            var p = Objects.requireNonNull(known.kyknosDamagePolicy(target));
            if (p.bypassDefense() && !BossDamagePolicy
                    .verifiedEx(source))
                // Only a verified Ex source may keep the defense bypass.
                return new DamagePolicy(false,
                        p.bypassConfiscation(), p.allowProjectile(),
                        p.minimumHealthDamage());
            return p;
        }
        // Arguments run bypassDefense, bypassConfiscation, allowProjectile, minimumHealthDamage,
        // as the rebuild above reads them: EX sets all three flags, LUNAR all but defense, SPEAR
        // only confiscation plus a health minimum.
        return switch (classify(source)) {
            case EX -> new DamagePolicy(true, true, true, 0F);
            case LUNAR -> new DamagePolicy(
                    false, true, true, 0F);
            case SPEAR -> new DamagePolicy(
                    false, true, false, spearMinimum(source, target.m_21233_()));
            case ORDINARY -> DamagePolicy.ORDINARY;
        };
    }
}
