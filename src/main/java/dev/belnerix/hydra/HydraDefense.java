/*
 * Decides whether a hit on the Hydra counts, then settles its damage into guard life through a
 * begin, commit, end protocol. begin filters a hit and pushes it if accepted. commit settles the
 * hit on top of the stack once and writes the new guard life through GuardBoundary, and end pops
 * the hit. Because hits are stacked, a hit that arrives while another is open is settled on its
 * own. When a hit lowers guard life, a window of 20 on the level's clock blocks later hits other
 * than verified EX ones; the public counters tally accepted, confiscated and fire hits.
 */
package dev.belnerix.hydra;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.kyknoscombat.DivineConfig;
import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.ArrayDeque;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Stack-based defense transaction for the Hydra's guard life. */
public final class HydraDefense {
    /**
     * Issued once for this class and presented on every guard-life write in commit.
     */
    private static final Object LIFE_WRITE = GuardBoundary.issue(
            HydraDefense.class, "guard$write");

    private static final class Hit {
        final DamageSource source;
        boolean committed;

        Hit(DamageSource source) { this.source = source; }
    }

    private final HydraEntity owner;
    private final ArrayDeque<Hit> hits = new ArrayDeque<>();
    private long immuneUntil;
    public long legal;
    public long confiscated;
    public long fireHits;
    public float lastSettled;

    HydraDefense(HydraEntity owner) { this.owner = owner; }

    /** @see DivineConfig#cap(float, float) */
    public static float cap(float amount, float maxHp) {
        return DivineConfig.cap(amount, maxHp);
    }

    public long remaining() {
        // Time left in the window, e.g. immuneUntil 120 at time 105 gives 15. It is floored at 0.
        return Math.max(0L, immuneUntil - owner.m_9236_().m_46467_());
    }

    public void resetAttempt() { immuneUntil = 0L; }

    public boolean active() { return !hits.isEmpty(); }

    /** Accepts a hit outside the immunity window, or any verified EX hit; some hits are confiscated. */
    public boolean begin(DamageSource source, float amount) {
        if (owner.m_9236_().f_46443_ || !owner.m_6084_() || owner.phaseActive()
                || owner.m_6673_(source)
                // Venom only counts when it is EX Marsh damage.
                || LernaeanMarsh.isVenom(source)
                    && !LernaeanMarsh.isExMarshDamage(source)
                || amount <= 0.0F || DivineConfig.abnormal(amount, owner.m_21233_())) {
            return false;
        }
        if (owner.m_9236_().m_46467_() < immuneUntil && !BossDamagePolicy.verifiedEx(source)) {
            return false;
        }
        // legal is counted before the confiscation roll, so it includes confiscated hits.
        legal++;
        boolean firePower = source.m_269533_(DamageTypeTags.f_268745_);
        // A hit that is neither fire nor verified EX is dropped when the random draw falls below a
        // chance HydraTuning derives from current guard life and max health.
        if (!firePower && !BossDamagePolicy.verifiedEx(source)
                && owner.m_217043_().m_188501_() < HydraTuning.confiscationChance(
                        GuardLife.health(owner), owner.m_21233_())) {
            confiscated++;
            return false;
        }
        if (firePower) fireHits++;
        hits.push(new Hit(source));
        return true;
    }

    /** Settles the damage of the current hit and writes the resulting guard life. */
    public void commit(float actuallyDealt) {
        float currentBefore = GuardLife.health(owner);
        // actuallyDealt is taken as the guard life after the hit: going from 300 to 280 gives a
        // landed value of 20. No drop means there is nothing to settle.
        float landed = currentBefore - actuallyDealt;
        if (!Float.isFinite(landed) || landed <= 0F) return;
        Hit hit = hits.peek();
        // Only the innermost open hit is settled, and only once. The window is checked again
        // because a nested hit may have opened it after begin.
        if (hit == null || hit.committed || owner.phaseActive()
                || owner.m_9236_().m_46467_() < immuneUntil
                        && !BossDamagePolicy.verifiedEx(hit.source)) return;
        hit.committed = true;
        DamageSource source = hit.source;
        float settled = BossDamagePolicy.settle(owner, source, landed);
        if (!Float.isFinite(settled)) return;
        // The new guard life is floored at 0, e.g. a settle result of 15 from 300 gives 285.
        float validData = Math.max(0F, currentBefore - settled);
        lastSettled = currentBefore - validData;
        long previousImmunity = immuneUntil;
        // The window opens before the write and is rolled back below if guard life does not
        // actually fall.
        immuneUntil = owner.m_9236_().m_46467_() + 20L;
        GuardBoundary.write(LIFE_WRITE, owner, validData,
                () -> SharedGuard.commit(owner, validData));
        // Recomputed from the guard life actually stored, so threat, the m_21231_ record and marsh
        // credit all use what the write really took.
        lastSettled = Math.max(0F, currentBefore - GuardLife.health(owner));
        if (lastSettled > 0F) {
            if (source.m_7639_() instanceof LivingEntity attacker) {
                BossCore.of(owner).threat(attacker, lastSettled, "damage");
            }
            owner.m_21231_().m_289194_(source, lastSettled);
            LernaeanMarsh.credit(owner, source, lastSettled);
        } else {
            // Nothing landed, so the hit does not start immunity.
            immuneUntil = previousImmunity;
        }
    }

    /**
     * Must pair with a begin that returned true, because ArrayDeque.pop throws
     * NoSuchElementException on an empty deque.
     */
    public void end() { hits.pop(); }
}
