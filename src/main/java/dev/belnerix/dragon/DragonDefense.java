/*
 * Gates and settles damage to a dragon around its hurt call. begin filters the hit and pushes it,
 * commit settles the top hit once through GuardBoundary, and end pops it. The stack lets nested
 * hurt calls keep their own source, and only the top one is committed. After any real loss, a
 * 20-tick window refuses hits except verified EX sources.
 */
package dev.belnerix.dragon;

import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.ArrayDeque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class DragonDefense {
    /**
     * Token that authorises this class's guarded life writes.
     */
    private static final Object LIFE_WRITE = GuardBoundary.issue(DragonDefense.class, "guard$write");
    private final ColchianDragon owner;
    private final ArrayDeque<Hit> hits = new ArrayDeque<>();
    public long immuneUntil;
    public float lastSettled;

    private static final class Hit {
        final DamageSource source;
        boolean committed;
        Hit(DamageSource source) { this.source = source; }
    }

    public DragonDefense(ColchianDragon owner) { this.owner = owner; }
    public boolean active() { return !hits.isEmpty(); }

    public boolean begin(DamageSource source, float amount) {
        // Client side, dead, invulnerable and non-positive hits are refused before anything is
        // pushed.
        if (owner.m_9236_().f_46443_ || !owner.m_6084_() || owner.m_6673_(source) || amount <= 0.0F)
            return false;
        if (SharedGuard.abnormal(owner, amount)) return false;
        // Inside the immunity window only verified EX sources get through.
        if (owner.m_9236_().m_46467_() < immuneUntil && !BossDamagePolicy.verifiedEx(source)) return false;
        hits.push(new Hit(source));
        return true;
    }

    public float phaseMultiplier() {
        // Above half health ordinary damage is multiplied by 0.10, or 0.70 while drowsy; at half
        // or below it is full.
        if (GuardLife.health(owner) > owner.m_21233_() * 0.5F) return owner.drowsy() ? 0.70F : 0.10F;
        return 1.0F;
    }

    public void commit(float amount) {
        Hit hit = hits.peek();
        // Each hit commits at most once, even if commit is called again within the same hurt call.
        if (hit == null || hit.committed) return;
        hit.committed = true;
        float before = GuardLife.health(owner);
        // amount is taken as the life left after the hurt call, so raw is the loss: before 100 and
        // amount 80 give 20. A non-finite or non-positive loss commits nothing but still marks the
        // hit.
        float raw = before - amount;
        if (!Float.isFinite(raw) || raw <= 0.0F) return;
        float depth = BossDamagePolicy.verifiedEx(hit.source) ? raw
                : TrueDamageSettlement.reduceOrdinary(owner, hit.source, raw, phaseMultiplier());
        float target = BossDamagePolicy.settle(owner, hit.source, depth);
        float settled = Math.max(0.0F, before - target);
        GuardBoundary.write(LIFE_WRITE, owner, settled,
                () -> SharedGuard.commit(owner, settled));
        // Measured from the actual health change, so only what GuardBoundary really wrote counts.
        lastSettled = Math.max(0.0F, before - GuardLife.health(owner));
        // Only a real loss feeds the trial, starts the immunity window, records combat damage and
        // triggers retaliation.
        if (lastSettled <= 0.0F) return;
        DragonTrial.damage(owner, hit.source);
        immuneUntil = owner.m_9236_().m_46467_() + 20L;
        owner.m_21231_().m_289194_(hit.source, lastSettled);
        if (hit.source.m_7639_() instanceof LivingEntity attacker) owner.getCombat().retaliate(attacker);
    }

    /**
     * Must pair with a begin that returned true; popping an empty deque throws.
     */
    public void end() { hits.pop(); }
    public void reset() { immuneUntil = 0L; }
}
