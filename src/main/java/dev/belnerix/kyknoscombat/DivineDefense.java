/*
 * Decides whether each incoming hit on the fighter is refused or allowed, and caps the damage of
 * allowed hits. begin runs the refusal checks and, if the hit is accepted, pushes a Hit onto a
 * stack. settle caps the damage of the top hit once, and end pops that hit, adds threat and opens
 * the 20-tick ordinary window. Each hit must go through begin, settle and end in that order, and a
 * nested hit must end before the hit around it. report writes a one-line summary of every refused
 * or ended hit into the boss's lastIncoming text.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.kyknoscombat.api.IncomingDamageContext;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Per-entity damage ledger with its own invulnerability window. */
public final class DivineDefense {
    private final KyknosFighter boss;

    /**
     * Holds one damage attempt from begin to end. input is the amount passed to begin, reduced is
     * the amount settle received, settled is the capped result, and verdict is the reason text
     * that report prints.
     */
    public static final class Hit implements IncomingDamageContext {
        public final DamageSource source;
        public final ArtifactSources.Kind kind;
        public final float input;
        public final float before;
        public final DamagePolicy policy;
        public float reduced;
        public float minimumFloor;
        public float settled;
        public float healthLost;
        public boolean capped;
        public boolean committed;
        public String verdict = "accepted";

        Hit(KyknosFighter boss, DamageSource source, float amount) {
            this.source = source;
            this.input = amount;
            // A snapshot of boss.m_21223_() taken when the hit is created, before any of its
            // damage is applied.
            this.before = boss.m_21223_();
            this.kind = ArtifactSources.classify(source);
            // The policy is chosen from the source and the boss, and it decides which checks in
            // begin and settle this hit skips.
            this.policy = ArtifactSources.policy(source, boss);
        }

        @Override public DamageSource source() { return source; }
        @Override public DamagePolicy policy() { return policy; }
        @Override public float incomingDamage() { return input; }
        @Override public float healthLost() { return healthLost; }
        @Override public boolean committed() { return committed; }
    }

    /**
     * Stack of accepted hits that have not ended yet. A hit taken while another is still open is
     * pushed on top, so current() returns the innermost hit.
     */
    private final Deque<Hit> stack = new ArrayDeque<>();
    /**
     * Game tick before which ordinary hits are refused. resetAttempt sets it to 0, so the next
     * ordinary hit passes this check.
     */
    private long ordinaryUntil;
    /**
     * Diagnostic counters, incremented only in this class. rolls counts confiscation draws and
     * confiscated counts successful ones. projectiles and iframes count refusals of those kinds,
     * and accepted counts ended hits with positive loss.
     */
    public long rolls, confiscated, projectiles, iframes, accepted;

    public DivineDefense(KyknosFighter boss) { this.boss = boss; }
    public long until() { return ordinaryUntil; }
    public void resetAttempt() { ordinaryUntil = 0L; }
    public Hit current() { return stack.peek(); }
    public boolean active() { return !stack.isEmpty(); }

    /** True while the active hit bypasses the ordinary defense. */
    public boolean ex() {
        return active() && current().policy.bypassDefense();
    }

    public Hit begin(DamageSource source, float amount) {
        Hit h = new Hit(boss, source, amount);
        String denied = null;
        // The amount and source-type checks run for every hit, including bypassing ones, and an
        // amount of 0 or less is refused here.
        if (DivineConfig.abnormal(amount, boss.m_21233_()) || amount <= 0.0F
                || source.m_276093_(DamageTypes.f_286979_)) {
            denied = "illegal";
        } else if (!h.policy.bypassDefense()) {
            Entity direct = source.m_7640_();
            if ((source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_))
                    && (direct instanceof ThrownPotion || direct instanceof AreaEffectCloud)) {
                denied = "harmful_potion";
            } else if (!h.policy.allowProjectile()
                    && (source.m_269533_(DamageTypeTags.f_268524_) || direct instanceof Projectile)) {
                projectiles++;
                denied = "projectile";
            } else if (boss.canParry(source)) {
                boss.acceptParry(source, amount); denied = "active_guard";
            } else if (boss.m_9236_().m_46467_() < ordinaryUntil) {
                iframes++; denied = "independent_iframe";
            } else if (!h.policy.bypassConfiscation() && source.m_276093_(DamageTypes.f_268464_)
                    && source.m_7639_() instanceof Player && direct == source.m_7639_()) {
                // The confiscation roll only happens when a player hits and the direct entity is
                // that same player, so thrown or shot damage never reaches it.
                rolls++;
                // The hit is confiscated when the random draw falls below
                // rage.confiscationChance(); otherwise it stays accepted.
                if (boss.m_217043_().m_188501_() < boss.rage.confiscationChance()) {
                    confiscated++; denied = "passive_confiscation"; spark(source);
                }
            }
        }
        if (denied != null) {
            // Refused hits are reported with zero loss and never pushed. Callers must treat null
            // as no damage and must not call settle or end for it.
            h.verdict = denied; report(h, 0.0F); return null;
        }
        stack.push(h);
        return h;
    }

    /** Caps the damage of the current hit once; later calls return the settled value. */
    public float settle(DamageSource source, float damage) {
        Hit h = current();
        // Only the innermost hit is capped, and only when the very same source object is passed;
        // any other call gets its damage back unchanged.
        if (h == null || h.source != source) return damage;
        if (h.capped) return h.settled;
        h.capped = true;
        h.reduced = damage;
        // If the ordinary window has opened since begin, for example because a nested hit ended
        // with loss, a non-bypassing hit settles to zero.
        if (!h.policy.bypassDefense() && boss.m_9236_().m_46467_() < ordinaryUntil) {
            h.verdict = "recursive_iframe"; h.settled = 0.0F; return 0.0F;
        }
        // Abnormal or non-positive damage settles to 0. A bypassing hit keeps its damage, and any
        // other hit goes through DivineConfig.cap with m_21233_() as the second value.
        h.settled = DivineConfig.abnormal(damage, boss.m_21233_()) || damage <= 0.0F ? 0.0F
                : h.policy.bypassDefense() ? damage : DivineConfig.cap(damage, boss.m_21233_());
        if (h.settled > 0.0F) {
            h.minimumFloor = h.policy.minimumHealthDamage();
            if (!DivineConfig.abnormal(h.minimumFloor, boss.m_21233_())) {
                // The policy floor can raise the result, and for ordinary hits the result is then
                // limited to 4% of m_21233_(). For example, with 500 there, a settled 12 and a
                // floor of 30 give min(20, 30) = 20.
                h.settled = h.policy.bypassDefense()
                        ? Math.max(h.settled, h.minimumFloor)
                        : Math.min(boss.m_21233_() * 0.04F, Math.max(h.settled, h.minimumFloor));
            }
        }
        return h.settled;
    }

    public void end(Hit h) {
        // A hit that lost no health adds no threat, is not counted and opens no window.
        float loss = h.healthLost;
        if (loss > 0.0F) {
            if (h.source.m_7639_() instanceof LivingEntity attacker) {
                BossCore.of(boss).threat(attacker, loss, "damage");
            }
            accepted++;
            if (!h.policy.bypassDefense()) {
                // Only ordinary hits with real loss open the 20-tick window that begin and settle
                // check.
                ordinaryUntil = boss.m_9236_().m_46467_() + 20L;
            }
        }
        // The scope check runs after the threat and window updates, so those updates still happen
        // before the exception on an out-of-order end.
        if (stack.peek() != h) throw new IllegalStateException("Unbalanced Kyknos damage scope");
        stack.pop();
        report(h, loss);
    }

    private void report(Hit h, float loss) {
        // iframeRemaining is clamped at 0, so an expired or reset window reads 0 rather than a
        // negative count.
        boss.lastIncoming = "source=" + h.source.m_19385_()
                + " class=" + h.source.getClass().getSimpleName()
                + " exception=" + h.kind + " decision=" + h.verdict
                + " input=" + h.input + " afterReductions=" + h.reduced
                + " minimumFloor=" + h.minimumFloor
                + " capped=" + h.settled + " loss=" + loss
                + " iframeRemaining=" + Math.max(0L, ordinaryUntil - boss.m_9236_().m_46467_());
        // lastIncoming is always updated, but the line is only printed when the boss traces or the
        // kyknos.combat.damageLog system property is true.
        if (boss.trace() || Boolean.getBoolean("kyknos.combat.damageLog")) {
            System.out.println("KYKNOS_DIVINE entity=" + boss.m_19879_() + " " + boss.lastIncoming);
        }
    }

    private void spark(DamageSource source) {
        boss.m_5496_(SoundEvents.f_11668_, 0.24F, 1.85F);
        // The sound plays before this check, so it plays on either side; particles only spawn in a
        // ServerLevel.
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        // contactPoint is set while a HurtRegion forwards damage, so sparks then appear at the
        // region that was struck.
        Vec3 hit = boss.contactPoint;
        if (hit == null) {
            Vec3 from = source.m_7270_();
            // Without a contact point, the spark position is worked out from the source position
            // relative to m_20182_(), or from (0, 0, 1) when the source has no position, and then
            // shifted using the 0.44 and 1.35 constants.
            Vec3 d = from == null ? new Vec3(0.0D, 0.0D, 1.0D)
                    : from.m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            hit = boss.m_20182_().m_82549_(d.m_82490_(0.44D)).m_82520_(0.0D, 1.35D, 0.0D);
        }
        level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.91F, 0.62F), 0.65F),
                hit.f_82479_, hit.f_82480_, hit.f_82481_, 7, 0.09D, 0.08D, 0.09D, 0.01D);
    }
}
