/*
 * Follows one hit through a chain of damage hooks. begin pushes a per-thread Frame keyed by target
 * and source, and end pops it. In between, the hooks find the frame by identity and record raw
 * damage, magic input, a converted share, fixed health loss and the amount before events. Frames
 * are kept on a stack, so nested hits keep separate state. Without a matching begin, lookups
 * return null and most methods pass the amount through. Reductions are partly given back through
 * restore, according to DragonCorrosion.reduction.
 */
package dev.belnerix.colchis;

import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.dragon.DragonCorrosion;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.mirror.rite.RiteOutput;
import dev.belnerix.orion.OrionDamageSource;
import dev.belnerix.twins.FateContract;

import java.util.ArrayDeque;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks the values of one hit across the stages of its damage calculation. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class BattleSettlement {
    /**
     * target and source identify the frame, while output and fraction are fixed when the hit
     * begins.
     */
    private static final class Frame {
        final LivingEntity target;
        final DamageSource source;
        final float fraction;
        final float output;
        /**
         * -1 means no magic input was recorded, in which case afterMagic leaves the amount
         * unchanged.
         */
        float magicInput = -1;
        float raw;
        float converted;
        float fixedHealth;
        float beforeEvents;
        LivingDamageEvent event;
        boolean transformed;
        boolean outputApplied;
        boolean inContext;
        Frame(LivingEntity t, DamageSource s) {
            target = t;
            source = s;
            output = BattleAfflictions.outgoing(s);
            // The share of raw damage to convert is 1 for rage-piercing Spartos hits. It is 0.5
            // when a Kyknos attacker's m_21223_ is below 20% of m_21233_ and the source lacks the
            // f_268490_ tag, and 0 otherwise.
            fraction = s instanceof SpartosDamage.Source sp && sp.ragePiercing ? 1
                    : s.m_7639_() instanceof KyknosFighter k && k.m_21223_() < k.m_21233_() * 0.2F
                    && !s.m_269533_(DamageTypeTags.f_268490_) ? 0.5F : 0;
        }
    }
    /**
     * Each thread has its own stack, and end discards the deque once it is empty.
     */
    private static final ThreadLocal<ArrayDeque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    public static void begin(LivingEntity t, DamageSource s) {
        // No frame is pushed while the level's f_46443_ is set.
        if (!t.m_9236_().f_46443_) FRAMES.get().push(new Frame(t, s));
    }
    private static Frame frame(LivingEntity t, DamageSource s) {
        // The deque is walked from the most recent push, so the newest frame with the same target
        // and source wins.
        for (Frame f : FRAMES.get()) if (f.target == t && f.source == s) return f;
        return null;
    }
    public static void end(LivingEntity t, DamageSource s) {
        if (t.m_9236_().f_46443_) return;
        ArrayDeque<Frame> stack = FRAMES.get();
        // end pops only when the top frame matches; a mismatched end leaves the stack as it is.
        if (!stack.isEmpty() && stack.peek().target == t && stack.peek().source == s) stack.pop();
        if (stack.isEmpty()) FRAMES.remove();
    }
    /** Gives back the given fraction of a reduction from before to after. */
    public static float restore(float before, float after, float fraction) {
        // With before 10, after 4 and fraction 0.5, the result is 4 + 6 * 0.5 = 7. A non-finite
        // value, a negative after, or no reduction returns after unchanged.
        return Float.isFinite(before) && Float.isFinite(after) && before > after && after >= 0
                ? after + (before - after) * fraction : after;
    }
    public static float afterHurt(LivingEntity t, DamageSource s, float incoming, float amount) {
        Frame f = frame(t, s);
        // raw is recorded even when amount is zero or less, so later stages still see the damage
        // before reduction.
        if (f != null) f.raw = Math.max(0, RiteOutput.apply(s, incoming));
        if (amount <= 0) return amount;
        float beforeReduction = RiteOutput.apply(s, incoming);
        // If the target has some corrosion and protection covers normal damage, the reference is
        // first scaled by the protection multiplier. Only the reduction beyond protection is then
        // partly restored.
        if (DragonCorrosion.fraction(t) > 0 && ExProtectionRules.protectsNormalDamage(t))
            beforeReduction *= ExProtectionRules.incomingMultiplier(t, s);
        float result = restore(beforeReduction, amount, DragonCorrosion.reduction(t));
        if (s instanceof SpartosDamage.Source sp && sp.special) {
            float prepared = sp.prepare(result);
            // raw is kept in proportion to the special preparation; for example, a result of 8
            // prepared to 12 multiplies raw by 1.5.
            if (f != null && result > 0) f.raw *= prepared / result;
            return prepared;
        }
        return result;
    }
    public static float magicInput(LivingEntity t, DamageSource s, float amount) {
        Frame f = frame(t, s);
        if (f != null) f.magicInput = amount;
        return amount;
    }
    public static float afterMagic(LivingEntity t, DamageSource s, float amount) {
        Frame f = frame(t, s);
        // Gives back part of the reduction applied between magicInput and this call.
        return f == null || f.magicInput < 0 ? amount : restore(f.magicInput, amount, DragonCorrosion.reduction(t));
    }
    /** Moves the frame's fraction of the raw damage into a separate converted share, once per frame. */
    public static float mixed(LivingEntity t, DamageSource s, float ordinary) {
        Frame f = frame(t, s);
        // The transformed flag makes a second call for the same frame return ordinary untouched.
        if (TrueDamageSettlement.managed(t, s) || f == null || f.transformed) return ordinary;
        f.transformed = true;
        f.raw = Math.max(f.raw, ordinary);
        f.converted = f.raw * f.fraction;
        // With raw 10, ordinary 6 and fraction 0.5, converted is 5 and the result is 6 * 0.5 + 5 =
        // 8.
        return ordinary * (1 - f.fraction) + f.converted;
    }
    /** Records how much of the total counts as fixed health loss. */
    public static void budget(LivingEntity t, DamageSource s, float total, float appended, float multiplier) {
        if (TrueDamageSettlement.managed(t, s)) return;
        Frame f = frame(t, s);
        // A budget is recorded only for frames with a converted fraction or for Orion sources with
        // a bonus.
        if (f == null || f.fraction <= 0 && !(s instanceof OrionDamageSource o && o.bonus > 0)) return;
        // Total 12, m_6103_ 4, converted 5, appended 1, multiplier 1 and output 0.8 give min(8,
        // 4.8) = 4.8.
        f.fixedHealth = Math.min(Math.max(0, total - t.m_6103_()),
                Math.max(0, (f.converted + appended) * multiplier * f.output));
    }
    public static boolean hasMixed(LivingEntity t, DamageSource s) {
        Frame f = frame(t, s);
        return f != null && f.fraction > 0;
    }
    public static float outputFactor(LivingEntity t, DamageSource s) {
        Frame f = frame(t, s);
        // Without a frame, the factor is computed again from the source.
        return f == null ? BattleAfflictions.outgoing(s) : f.output;
    }
    /** Applies the outgoing factor and records that it was applied. */
    public static float scaleTotal(LivingEntity t, DamageSource s, float amount) {
        Frame f = frame(t, s);
        // Setting this flag stops outgoing from scaling the same hit twice and tells prepareFinal
        // to divide the factor back out.
        if (f != null) f.outputApplied = true;
        return amount * outputFactor(t, s);
    }
    public static float floor(LivingEntity t, DamageSource s, float base, float fixed) {
        Frame f = frame(t, s);
        float factor = outputFactor(t, s);
        // Inside a context callback amounts are unscaled, so fixed is divided by the factor
        // instead of base being multiplied. Base 10, fixed 2 and factor 0.8 give 12.5 in context
        // and 10 otherwise.
        return f != null && f.inContext ? base + fixed / factor : base * factor + fixed;
    }
    /** Runs managed or context adjustments before the damage events; the context sees the amount without the outgoing factor. */
    public static float prepareFinal(LivingEntity t, DamageSource s, float amount) {
        Frame f = frame(t, s);
        // The factor is divided out only if scaleTotal already applied it to this frame.
        float factor = f != null && f.outputApplied ? f.output : 1;
        float result = amount;
        if (TrueDamageSettlement.managed(t, s))
            return beforeEvents(t, s, TrueDamageSettlement.beforeEvents(t, s, amount));
        if (s instanceof OutgoingDamageContext context) {
            if (f != null) f.inContext = true;
            // The finally block clears inContext even if the callback throws, so floor does not
            // stay in context mode.
            try {
                // With amount 8 and factor 0.8, the context sees 10, and a returned 9 becomes 7.2.
                result = context.beforeFinalProtection(t, amount / factor) * factor;
            } finally {
                if (f != null) f.inContext = false;
            }
        }
        return beforeEvents(t, s, result);
    }
    public static float beforeEvents(LivingEntity t, DamageSource s, float amount) {
        Frame f = frame(t, s);
        if (f != null) f.beforeEvents = amount;
        return amount;
    }
    /**
     * The listener runs first and also sees cancelled events. Because it keeps the event object,
     * finish reads the final cancellation state after every listener has run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true) public static void capture(LivingDamageEvent e) {
        Frame f = frame(e.getEntity(), e.getSource());
        if (f != null) f.event = e;
    }
    public static float finish(LivingEntity t, DamageSource s, float amount) {
        if (s instanceof FateContract.ContractSource) return amount;
        Frame f = frame(t, s);
        // A hit whose damage event ended up cancelled deals nothing.
        if (f != null && f.event != null && f.event.isCanceled()) return 0;
        if (f != null && amount >= 0 && f.beforeEvents > amount) {
            float missing = f.beforeEvents - amount;
            float trueShare = f.beforeEvents > 0 ? Math.min(1, f.fixedHealth / f.beforeEvents) : 0;
            // The fixed-health share of the cut comes back in full, and the rest comes back at the
            // corrosion rate. With beforeEvents 10, amount 4, fixedHealth 3 and reduction 0.5, the
            // result is 4 + 6 * (0.3 + 0.7 * 0.5) = 7.9.
            amount += missing * (trueShare + (1 - trueShare) * DragonCorrosion.reduction(t));
        }
        return ExProtectionRules.cap(t, s, amount);
    }
    /** Applies the outgoing factor unless it was already applied to this hit. */
    public static float outgoing(LivingEntity t, DamageSource s, float amount) {
        Frame f = frame(t, s);
        // Contract sources are never scaled here.
        return !(s instanceof FateContract.ContractSource) && (f == null || !f.outputApplied)
                ? amount * BattleAfflictions.outgoing(s) : amount;
    }
    private BattleSettlement() {}
}
