/*
 * Follows one marked arrow's hit on a living target through a per-thread stack of Hit records.
 * begin pushes a record that snapshots the target's health, absorption and, for players, the
 * latest fleece receipt. The event handlers then attach the hurt, damage and death events whose
 * target is the record's target and whose direct source entity is the arrow. recordSettled stores
 * the settled amount. directFinished and accepted compare the target against the snapshot to
 * decide whether the hit landed, and end pops the record. The stack lets a nested hit during one
 * arrow's impact keep its own record.
 */
package dev.belnerix.heracles;

import dev.belnerix.fleece.FleeceDamage;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class HeraclesImpact {
    /**
     * Snapshot fields are fixed at begin; the event fields stay null when no matching event fired.
     */
    private static final class Hit {
        final AbstractArrow arrow;
        final LivingEntity target;
        final float health;
        final float absorption;
        final FleeceDamage.Result fleece;
        float settled;
        LivingHurtEvent hurt;
        LivingDamageEvent damage;
        LivingDeathEvent death;

        Hit(AbstractArrow arrow, LivingEntity target) {
            this.arrow = arrow;
            this.target = target;
            this.health = target.m_21223_();
            this.absorption = target.m_6103_();
            this.fleece = target instanceof ServerPlayer player ? FleeceDamage.last(player) : null;
        }
    }

    /**
     * One deque per thread, removed when it empties so no per-thread state lingers.
     */
    private static final ThreadLocal<Deque<Hit>> HITS = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Runs only on the server side, and only for arrows HeraclesAmmo marks; part entities are
     * resolved to their root so later events match the entity that actually takes damage.
     */
    public static void begin(AbstractArrow arrow, Entity target) {
        if (!arrow.m_9236_().f_46443_
                && HeraclesAmmo.marked(arrow)
                && HeraclesPiercing.victim(target) instanceof LivingEntity living) {
            HITS.get().push(new Hit(arrow, living));
        }
    }

    /**
     * Highest priority with canceled events received, so the event is captured even if another
     * handler cancels it; accepted then checks isCanceled itself.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void hurt(LivingHurtEvent event) {
        Hit hit = HITS.get().peek();
        // Only the top record is matched, so events from an unrelated source or target are
        // ignored.
        if (hit != null && hit.target == event.getEntity() && event.getSource().m_7640_() == hit.arrow) {
            hit.hurt = event;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void damage(LivingDamageEvent event) {
        Hit hit = HITS.get().peek();
        if (hit != null && hit.target == event.getEntity() && event.getSource().m_7640_() == hit.arrow) {
            hit.damage = event;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        Hit hit = HITS.get().peek();
        if (hit != null && hit.target == event.getEntity() && event.getSource().m_7640_() == hit.arrow) {
            hit.death = event;
        }
    }

    /**
     * Acts only for unstoppable arrows whose top record belongs to the arrow and whose struck
     * entity resolves to the recorded target.
     */
    public static void directFinished(AbstractArrow arrow, Entity struck) {
        Hit hit = HITS.get().peek();
        if (hit == null || hit.arrow != arrow || !HeraclesAmmo.unstoppable(arrow)
                || hit.target != HeraclesPiercing.victim(struck)) return;
        // At titan level 2 a health drop on the first such hit stores the victim's UUID once,
        // which ends the firstImpact bonus.
        if (HeraclesAmmo.titan(arrow) == 2 && hit.target.m_21223_() < hit.health
                && !arrow.getPersistentData().m_128469_("belnerix:heracles_arrow")
                        .m_128403_("FirstVictim")) {
            arrow.getPersistentData()
                    .m_128469_("belnerix:heracles_arrow")
                    .m_128362_("FirstVictim", hit.target.m_20148_());
        }
        // Counts as a direct kill only when an uncanceled death event arrived, the target is no
        // longer alive and it had positive health at begin.
        if (hit.death != null && !hit.death.isCanceled()
                && !hit.target.m_6084_() && hit.health > 0.0f) {
            HeraclesCopperBurst.directKill(arrow, hit.target, hit.settled);
        }
        // When a part was struck, the root target is run through the same acceptance check.
        if (struck != hit.target) accepted(arrow, hit.target);
    }

    /**
     * Decides whether the hit truly reached the target before the wound ledger is told.
     */
    public static void accepted(AbstractArrow arrow, LivingEntity target) {
        Hit hit = HITS.get().peek();
        if (hit == null || hit.arrow != arrow || hit.target != target) return;
        if (hit.hurt != null && hit.hurt.isCanceled()) return;
        if (hit.damage != null && hit.damage.isCanceled()) return;
        // Example: absorption 4 to 2 with health unchanged still counts as paid.
        boolean paid = target.m_21223_() < hit.health
                || target.m_6103_() < hit.absorption;
        if (target instanceof ServerPlayer player) {
            FleeceDamage.Result receipt = FleeceDamage.last(player);
            // A receipt counts only if it is newer than the one snapshot at begin and shows shield
            // spent or reserve lowered.
            paid |= receipt != null && receipt != hit.fleece
                    && (receipt.shieldSpent() > 0.0
                    || receipt.reserveAfter() < receipt.reserveBefore());
        }
        // A zero or negative amount is rejected unless some loss was observed anyway.
        if (hit.damage != null && hit.damage.getAmount() <= 0.0f && !paid) return;
        if (hit.hurt != null && hit.hurt.getAmount() <= 0.0f && !paid) return;
        if (HeraclesAmmo.titan(arrow) == 2 && paid
                && !arrow.getPersistentData()
                .m_128469_("belnerix:heracles_arrow")
                .m_128403_("FirstVictim")) {
            arrow.getPersistentData()
                    .m_128469_("belnerix:heracles_arrow")
                    .m_128362_("FirstVictim", target.m_20148_());
        }
        WoundLedger.hit(arrow, target);
    }

    /**
     * Example: NaN or -3 becomes 0 and 7.5 stays 7.5, so directKill never receives a negative or
     * non-finite amount.
     */
    public static void recordSettled(LivingEntity target, DamageSource source, float amount) {
        Hit hit = HITS.get().peek();
        if (hit != null && hit.target == target && source.m_7640_() == hit.arrow) {
            hit.settled = Float.isFinite(amount) ? Math.max(0.0f, amount) : 0.0f;
        }
    }

    /**
     * Pops only if the top belongs to this arrow, so a mismatched end leaves other records in
     * place.
     */
    public static void end(AbstractArrow arrow) {
        Deque<Hit> stack = HITS.get();
        if (!stack.isEmpty() && stack.peek().arrow == arrow) stack.pop();
        if (stack.isEmpty()) HITS.remove();
    }

    /**
     * Example: at titan level 2 before any first victim, 10 becomes 13; otherwise the amount is
     * returned unchanged.
     */
    public static float firstImpact(AbstractArrow arrow, float amount) {
        return HeraclesAmmo.titan(arrow) == 2
                && !arrow.getPersistentData()
                .m_128469_("belnerix:heracles_arrow")
                .m_128403_("FirstVictim") ? amount * 1.3f : amount;
    }

    private HeraclesImpact() {
    }
}
