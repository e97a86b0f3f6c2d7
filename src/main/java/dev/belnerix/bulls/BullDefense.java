/*
 * Settles damage taken by a BronzeBull through a stack of hit frames. begin() vets a source and
 * pushes a frame, commit() turns the health write the hit requests into a reduced, floored loss,
 * and end() pops the frame. A successful loss opens a 10-tick window during which only verified
 * sources may begin a new hit. The cooldown is saved as remaining ticks and reloaded against the
 * current game time.
 */
package dev.belnerix.bulls;

import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.combat.BowCombatEvents;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.kyknoscombat.ArtifactSources;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.mirror.MirrorDamage;
import dev.belnerix.pegasus.PegasusDamage;
import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.twins.TwinsAfflictions;

import java.util.ArrayDeque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

public final class BullDefense {
    private static final Object LIFE_WRITE = GuardBoundary.issue(BullDefense.class, "guard$write");
    private record Hit(DamageSource source, DamagePolicy policy) {}
    /**
     * Frames form a stack so a nested hit settles against its own source; peek and pop both act on
     * the newest.
     */
    private final BronzeBull bull; private final ArrayDeque<Hit> frames = new ArrayDeque<>(); private long immuneUntil;
    BullDefense(BronzeBull bull) { this.bull = bull; }
    public boolean active() { return !frames.isEmpty(); }
    public boolean bypass() { return active() && frames.peek().policy.bypassDefense(); }
    public long remaining() { return Math.max(0, immuneUntil - bull.m_9236_().m_46467_()); }
    /**
     * True only when a frame was pushed, so end() must follow only a true result.
     */
    public boolean begin(DamageSource source, float amount) {
        if (!Float.isFinite(amount) || amount <= 0 || SharedGuard.blockDamage(bull, source, amount) ||
                bull.m_6673_(source) || !bull.m_6084_()) return false;
        if (remaining() > 0 && !BossDamagePolicy.verifiedEx(source)) return false;
        frames.push(new Hit(source, ArtifactSources.policy(source, bull))); return true;
    }
    public static boolean physical(DamageSource source) { return TwinsAfflictions.physical(source) ||
            source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_) ||
            source.m_276093_(BullDamage.CHARGE); }
    /**
     * Physical hits are cut to 0.4, or 0.2 while channeling; others to 0.6, or 0.4 while
     * channeling.
     */
    public float multiplier(DamageSource source) { return physical(source) ? bull.channeling() ? 0.2F : 0.4F :
            bull.channeling() ? 0.4F : 0.6F; }
    /**
     * requested is the new health the hit would write, so n is the damage. For example, with
     * maximum 400, health 300 and a request of 200, n is 100; if settlement reduces that to 40,
     * health becomes 260. Heals, no change and non-finite values are ignored.
     */
    public void commit(float requested) {
        if (!active() || bull.protectedPhase()) return;
        float before = GuardLife.health(bull), n = before - requested; if (n <= 0 || !Float.isFinite(n)) return;
        Hit hit = frames.peek();
        float after = hit.policy.bypassDefense() || MirrorDamage.absolute(hit.source) ||
                PegasusDamage.heroic(hit.source) ? n : TrueDamageSettlement.reduceOrdinary(bull, hit.source, n,
                BowCombatEvents.typedMultiplier(bull, hit.source, multiplier(hit.source), bull.channeling() ? 0.4F : 0.6F));
        // The policy's minimum damage is enforced, though never beyond n, before the boss policy
        // settles the final amount.
        after = Math.max(after, Math.min(n, hit.policy.minimumHealthDamage())); after = BossDamagePolicy.settle(bull, hit.source, after);
        // A single hit never takes health below a fifth of the maximum.
        float value = Math.max(bull.m_21233_() * 0.2F, before - after);
        GuardBoundary.write(LIFE_WRITE, bull, value, () -> SharedGuard.commit(bull, value, () -> bull.writeHealth(value)));
        float lost = Math.max(0, before - GuardLife.health(bull));
        // The loss is measured after the write, so only health truly removed starts the cooldown
        // and is recorded against the source.
        if (lost > 0) { immuneUntil = bull.m_9236_().m_46467_() + 10; bull.m_21231_().m_289194_(hit.source, lost);
            bull.acceptedHealth(before, GuardLife.health(bull)); }
    }
    public void end() { frames.pop(); }
    public void save(CompoundTag tag) { tag.m_128405_("HitCooldown", (int) remaining()); }
    /**
     * The stored cooldown is clamped to 0 through 10 ticks and measured from the current game
     * time.
     */
    public void load(CompoundTag tag) { immuneUntil = bull.m_9236_().m_46467_() + Math.min(10, Math.max(0,
            tag.m_128451_("HitCooldown"))); }
}
