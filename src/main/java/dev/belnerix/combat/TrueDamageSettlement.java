/*
 * Tracks each hit as a frame on a per-thread stack and splits its damage into an ordinary share
 * and a reserved fixed share. begin pushes a frame and end pops it; every other hook acts only
 * when the top frame has the same target and source object. mode picks ORDINARY, C or D for the
 * source. For a non-ORDINARY frame, beforeAbsorption reserves the fixed amount and shrinks the
 * ordinary amount. Later, afterEvents adds the reserved amount back on top of whatever events
 * left, applying a minimum and a cap. The needed order is begin, beforeAbsorption (or append),
 * beforeEvents or completeNative, afterEvents, then end.
 */
package dev.belnerix.combat;

import dev.belnerix.ares.AresDamageHooks;
import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.brazen.BrazenDamage;
import dev.belnerix.brazen.BrazenStatuses;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.bulls.BullDamage;
import dev.belnerix.coeus.CoeusDamage;
import dev.belnerix.coeus.CoeusSword;
import dev.belnerix.colchis.BattleSettlement;
import dev.belnerix.colchis.SpartosDamage;
import dev.belnerix.crown.CrownCombat;
import dev.belnerix.dragon.DragonDamage;
import dev.belnerix.heracles.HeraclesWoundSource;
import dev.belnerix.hydra.HydraStrike;
import dev.belnerix.kyknoscombat.AfterimageDamageSource;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.kyknoscombat.TidalRageDamageSource;
import dev.belnerix.mirror.MirrorDamage;
import dev.belnerix.mirror.rite.RiteOutput;
import dev.belnerix.orion.OrionDamageSource;
import dev.belnerix.orion.OrionLastWhisperSource;
import dev.belnerix.orion.OrionTuning;
import dev.belnerix.pegasus.PegasusDamage;
import dev.belnerix.talos.TalosDamage;
import dev.belnerix.titan.TitanCombat;
import dev.belnerix.titan.TitanMoon;
import dev.belnerix.titan.TitanRevenge;
import dev.belnerix.twins.TwinsDamage;

import java.util.ArrayDeque;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks a damage frame per hit and splits it into ordinary and fixed (true or absolute) parts. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class TrueDamageSettlement {
    /**
     * mode() picks one of these values for each source; any value other than ORDINARY makes a
     * frame managed and gets a fixed share split off in beforeAbsorption.
     */
    public enum Mode { ORDINARY, C, D }
    /**
     * Only the last fallback in mode() reads these paths, so a listed type yields C only when no
     * earlier instanceof check has already returned D or C.
     */
    private static final Set<String> C_TYPES = Set.of(
        "hydra_venom", "hydra_toxin", "stymphalian_copper_feather", "passage_claim",
        "talos_true", "twins_true", "tidal_rage", "colchian_divine_flame",
        "colchian_corrosion", "orion_piercing_hunt");
    /**
     * Mutable state of one hit. The public hooks read and update it only while it is on top of the
     * stack, and its flags make each stage apply at most once.
     */
    private static final class Frame {
        final LivingEntity target; final DamageSource source; final Mode mode; final boolean revenge;
        /**
         * In afterEvents the result is max(amount + fixed - postMinimum, minimum) + postMinimum,
         * so postMinimum always sits above the minimum; amount 2, fixed 3, postMinimum 1, minimum
         * 5 gives max(4, 5) + 1 = 6.
         */
        float settled; float healthBefore; float raw; float fixed; float minimum; float postMinimum;
        float output = 1F; float ordinaryRatio = 1F; float damageInput;
        boolean passedNativeDefense; boolean damageAfterNative; boolean split; boolean prepared; boolean spearScaled; boolean joined;
        boolean replaced; boolean ordinaryZero; boolean convertedAtArmor;
        boolean rejected; boolean deferredFinalizers;
        LivingHurtEvent hurt; LivingDamageEvent damage;
        /**
         * TitanRevenge.convert is asked only for ORDINARY sources; a converted hit becomes C, and
         * fixed() then returns the whole raw amount. raw is clamped by safe, so NaN, infinite,
         * zero or negative input marks the frame rejected.
         */
        Frame(LivingEntity target, DamageSource source, float raw) {
            this.target = target; this.source = source; healthBefore = target.m_21223_();
            Mode original = mode(source);
            revenge = original == Mode.ORDINARY && TitanRevenge.convert(target, source);
            mode = revenge ? Mode.C : original;
            this.raw = safe(raw); output = TitanCombat.output(target, source); rejected = this.raw <= 0F;
        }
        /**
         * The captured events are kept by reference, so cancellations made by any later listener
         * are also seen here.
         */
        boolean canceled() {
            return rejected || hurt != null && hurt.isCanceled() || damage != null && damage.isCanceled();
        }
    }
    /**
     * A stack lets a hit dealt while another is in progress get its own frame; lookups see only
     * the top, so the outer frame is hidden until the inner one is popped.
     */
    private static final ThreadLocal<ArrayDeque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * The D checks run first, so a source that matches both a D test and a C test gets D; for
     * example, an AresDamageSource with absolute() above 0 is D.
     */
    public static Mode mode(DamageSource source) {
        if (source instanceof CoeusDamage c && (c.kind == CoeusDamage.Kind.SILENCE || c.kind == CoeusDamage.Kind.GOAT)
            || source instanceof OrionLastWhisperSource
            || source instanceof SpearDamageSource s && s.isAwakened() && s.isAbsoluteStrike()
            || source instanceof HeraclesWoundSource || MirrorDamage.absolute(source) || PegasusDamage.heroic(source)
            || source instanceof ArtemisArrowDamageSource a && a.isTrueShot()
            || source instanceof AresDamageSource d && d.absolute() > 0F) return Mode.D;
        if (source instanceof BrazenDamage.Source b && b.kind.trueDamage) return Mode.C;
        if (source instanceof TitanMoon.Echo e && e.fixed > 0F) return Mode.C;
        // An OrionDamageSource with a skill other than QUICK or CHARGED does not match here and
        // falls through to the namespace check.
        if (source instanceof HydraStrike || source instanceof AfterimageDamageSource || source instanceof TidalRageDamageSource
            || source instanceof OrionDamageSource o && (o.skill == OrionTuning.Skill.QUICK || o.skill == OrionTuning.Skill.CHARGED)
            || source instanceof TalosDamage.Source t && (t.kind == TalosDamage.Kind.SLAM || t.kind == TalosDamage.Kind.REVENGE)
            || source instanceof SpartosDamage.Source s && (s.fixed > 0F || s.ragePiercing)) return Mode.C;
        // A type with no key gives null here and so ends as ORDINARY.
        ResourceKey<DamageType> key = source.m_269150_().m_203543_().orElse(null);
        // Only damage types in the belnerix namespace whose path is listed in C_TYPES become
        // C.
        return key != null && key.m_135782_().m_135827_().equals("belnerix") && C_TYPES.contains(key.m_135782_().m_135815_())
            ? Mode.C : Mode.ORDINARY;
    }

    /**
     * When target.m_9236_().f_46443_ is set, no frame is pushed, so every later hook passes its
     * amount through. spearOffense runs after the push because it looks up the top frame.
     */
    public static void begin(LivingEntity target, DamageSource source, float raw) {
        if (target.m_9236_().f_46443_) return;
        MixedMagicSettlement.begin(target, source); CrownCombat.begin(target, source, raw);
        FRAMES.get().push(new Frame(target, source, raw));
        if (source instanceof SpearDamageSource spear) spearOffense(target, spear);
    }

    /**
     * Both checks compare by reference, so an equal but distinct source object does not match and
     * the caller sees no frame.
     */
    private static Frame frame(LivingEntity target, DamageSource source) {
        Frame frame = FRAMES.get().peek();
        return frame != null && frame.target == target && frame.source == source ? frame : null;
    }

    /**
     * A call that does not match the top frame pops nothing. The echo runs only for a hit that was
     * not canceled and whose m_21223_ fell below the value taken at begin; it uses settled, which
     * stays 0 if recordSettled was never called.
     */
    public static void end(LivingEntity target, DamageSource source) {
        ArrayDeque<Frame> frames = FRAMES.get(); Frame frame = null;
        if (!frames.isEmpty() && frames.peek().target == target && frames.peek().source == source) frame = frames.pop();
        // Once the stack is empty, the thread-local deque is removed; the next FRAMES.get() builds
        // a fresh one.
        if (frames.isEmpty()) FRAMES.remove(); if (frame != null) { CrownCombat.end(target, source); MixedMagicSettlement.end(); }
        if (frame != null && !frame.canceled() && target.m_21223_() < frame.healthBefore)
            TitanMoon.echo(target, source, frame.settled, 0F);
    }

    public static void recordSettled(LivingEntity target, DamageSource source, float amount) {
        Frame frame = frame(target, source); if (frame != null) frame.settled = safe(amount);
    }

    /**
     * An ORDINARY frame also counts as managed once append has reserved a positive fixed amount.
     */
    public static boolean managed(LivingEntity target, DamageSource source) {
        Frame frame = frame(target, source); return frame != null && (frame.mode != Mode.ORDINARY || frame.fixed > 0F);
    }

    /**
     * HIGHEST priority stores the event before other listeners change it, and receiveCanceled
     * makes sure canceled events are still captured for canceled().
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void captureHurt(LivingHurtEvent event) {
        Frame frame = frame(event.getEntity(), event.getSource()); if (frame != null) frame.hurt = event;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void captureDamage(LivingDamageEvent event) {
        Frame frame = frame(event.getEntity(), event.getSource());
        if (frame != null) {
            frame.damage = event;
            // damageInput keeps the amount as it was at capture, so ordinaryRatio can later
            // measure how far other listeners moved it.
            frame.damageInput = event.getAmount();
            // This records whether beforeAbsorption had already run when the damage event fired;
            // only then does ordinaryRatio apply the event's later change.
            frame.damageAfterNative = frame.passedNativeDefense;
        }
    }

    /**
     * This applies only to D frames and only once. A spear source is not listed in fixed(), so the
     * scaled raw value becomes its whole fixed share.
     */
    public static void spearOffense(LivingEntity target, SpearDamageSource source) {
        Frame frame = frame(target, source);
        if (frame != null && frame.mode == Mode.D && !frame.spearScaled) {
            frame.raw = safe(frame.raw * source.damageMultiplier()); frame.spearScaled = true;
        }
    }

    /**
     * ORDINARY frames without a Brazen true addition pass through. If the amount has fallen to
     * zero or below while a fixed share or true addition remains, this returns Float.MIN_NORMAL so
     * the amount passed on stays above zero. ordinaryZero makes beforeAbsorption return 0 for the
     * ordinary part.
     */
    public static float afterHurt(LivingEntity target, DamageSource source, float amount) {
        Frame frame = frame(target, source); if (frame == null || frame.canceled() || frame.mode == Mode.ORDINARY && !BrazenTransactions.hasTrueAddition(target, source)) return amount;
        frame.ordinaryZero = amount <= 0F;
        return frame.ordinaryZero && (frame.mode != Mode.ORDINARY && fixed(frame) > 0F || BrazenTransactions.hasTrueAddition(target, source)) ? Float.MIN_NORMAL : amount;
    }

    /**
     * Gives the share of raw turned into fixed damage. An Afterimage hit that is not a true strike
     * converts half when its m_7639_ is a KyknosFighter whose m_21223_ is below 0.2 × m_21233_;
     * for example, 3 against 20 × 0.2 = 4 gives 0.5.
     */
    private static float conversion(Frame frame) {
        if (frame.source instanceof SpartosDamage.Source s && s.ragePiercing) return 1F;
        return frame.source instanceof AfterimageDamageSource a && !a.trueStrike && a.m_7639_() instanceof KyknosFighter k
            && k.m_21223_() < k.m_21233_() * .2F ? .5F : 0F;
    }

    /**
     * Gives the fraction of the ordinary amount a non-ORDINARY frame keeps. An Echo keeps 1 -
     * fixed / raw, for example raw 10 and fixed 4 give 0.6; the MIN_NORMAL floor avoids dividing
     * by zero. Echo is checked before D, and every other unlisted C source keeps 0.
     */
    private static float ordinaryFraction(Frame frame) {
        DamageSource source = frame.source;
        if (source instanceof TitanMoon.Echo echo) return Math.max(0F, 1F - echo.fixed / Math.max(Float.MIN_NORMAL, frame.raw));
        if (frame.mode == Mode.D) return 0F;
        if (source instanceof HydraStrike hydra) return hydra.burst ? 0F : 1F;
        if (source instanceof AfterimageDamageSource ex) return ex.trueStrike ? 0F : 1F - conversion(frame);
        if (source instanceof OrionDamageSource orion) return orion.skill == OrionTuning.Skill.QUICK ? 1F : 0F;
        if (source instanceof TalosDamage.Source talos) return talos.kind == TalosDamage.Kind.SLAM ? 1F : 0F;
        if (source instanceof SpartosDamage.Source) return 1F - conversion(frame);
        return 0F;
    }

    /**
     * This is the value TitanCombat.output gave when the frame was built, or 1 when there is no
     * matching frame.
     */
    public static float output(LivingEntity target, DamageSource source) {
        Frame frame = frame(target, source); return frame == null ? 1F : frame.output;
    }

    /**
     * fixed, minimum and postMinimum start at 0, so this has an effect only after beforeAbsorption
     * or append has set them, and none once defensiveReplacement has marked the frame.
     */
    public static void scaleReserved(LivingEntity target, DamageSource source, float factor) {
        Frame frame = frame(target, source);
        if (frame != null && !frame.replaced) {
            frame.fixed *= factor; frame.minimum *= factor; frame.postMinimum *= factor;
        }
    }

    /**
     * The ratio from beforeAbsorption is multiplied by the damage event's current amount over its
     * captured amount; for example, ratio 0.8 with 10 captured and 5 now gives 0.4, clamped to the
     * range 0 to 1.
     */
    public static float ordinaryRatio(LivingEntity target, DamageSource source) {
        Frame frame = frame(target, source); if (frame == null) return 1F;
        float ratio = frame.ordinaryRatio;
        if (frame.damageAfterNative && frame.damageInput > 0F && frame.damage != null)
            ratio *= Math.max(0F, frame.damage.getAmount()) / frame.damageInput;
        return Math.max(0F, Math.min(1F, ratio));
    }

    public static boolean revenge(LivingEntity target, DamageSource source) {
        Frame frame = frame(target, source); return frame != null && frame.revenge;
    }

    /**
     * Gives the unscaled fixed share. Revenge comes first, then the first matching type wins. For
     * example, an Afterimage hit with bonus 1, compensation 2, no true strike, raw 10 and
     * conversion 0.5 gives 1 + 2 + 5 = 8.
     */
    private static float fixed(Frame frame) {
        if (frame.revenge) return frame.raw;
        DamageSource source = frame.source;
        if (source instanceof TitanMoon.Echo echo) return echo.fixed;
        if (source instanceof ArtemisArrowDamageSource arrow) return frame.raw * arrow.criticalMultiplier();
        if (source instanceof AresDamageSource ares && ares.absolute() > 0F) return ares.absolute();
        if (source instanceof HydraStrike hydra) return hydra.bonus;
        if (source instanceof AfterimageDamageSource ex) return ex.bonus + ex.compensation + (ex.trueStrike ? ex.intended : frame.raw * conversion(frame));
        if (source instanceof TidalRageDamageSource tide) return tide.amount;
        if (source instanceof OrionDamageSource orion) return orion.skill == OrionTuning.Skill.CHARGED ? orion.base : orion.bonus;
        if (source instanceof TalosDamage.Source talos) return talos.kind == TalosDamage.Kind.SLAM ? talos.raw * talos.trueRatio : talos.raw;
        if (source instanceof SpartosDamage.Source spartos) return spartos.fixed + frame.raw * conversion(frame);
        if (source instanceof TwinsDamage.Source twins) return twins.raw;
        if (source instanceof BullDamage.Source bull) return bull.raw;
        if (source instanceof DragonDamage.Source dragon) return dragon.raw;
        if (source instanceof MirrorDamage.Transfer mirror) return mirror.raw;
        if (source instanceof PegasusDamage.Heroic heroic) return heroic.raw;
        if (source instanceof HeraclesWoundSource wound) return safe((float) wound.requested());
        return frame.raw;
    }

    /**
     * A canceled frame yields 0. The first call sets ordinaryRatio to ordinary over the larger of
     * raw and the hurt amount, so raw 10, hurt 12 and ordinary 6 give 0.5. For non-ORDINARY frames
     * it also splits the hit once. Calls after the split return ordinary unchanged, or 0 when
     * afterHurt set ordinaryZero.
     */
    public static float beforeAbsorption(LivingEntity target, DamageSource source, float ordinary) {
        Frame frame = frame(target, source); if (frame == null) return ordinary;
        if (frame.canceled()) return 0F; frame.passedNativeDefense = true;
        if (!frame.split) {
            float input = Math.max(frame.raw, frame.hurt == null ? 0F : frame.hurt.getAmount());
            frame.ordinaryRatio = input > 0F ? Math.max(0F, Math.min(1F, ordinary / input)) : 1F;
        }
        if (frame.mode != Mode.ORDINARY && !frame.split) {
            frame.split = true;
            // Scales the reserved share by the same incoming, battle and rite factors for every
            // split frame.
            float output = (float) BrazenStatuses.incomingMultiplier(target) * BattleSettlement.outputFactor(target, source) * RiteOutput.factor(source);
            frame.fixed = safe(fixed(frame) * output);
            if (source instanceof AfterimageDamageSource ex) frame.postMinimum = safe(ex.compensation * output);
            // Aimed true shots skip this multiplier; afterEvents instead limits them with
            // limitToHealthFloor.
            if (!aimed(source) && ExProtectionRules.protectsNormalDamage(target)) {
                float normal = ExProtectionRules.incomingMultiplier(target, source); frame.fixed *= normal; frame.postMinimum *= normal;
            }
            // For example, an m_21233_ of 40 and an outputFactor of 1 give a minimum of 2.
            if (source instanceof AfterimageDamageSource || source instanceof OrionDamageSource orion && orion.skill == OrionTuning.Skill.QUICK) frame.minimum = target.m_21233_() * .05F * BattleSettlement.outputFactor(target, source);
            // convertedAtArmor means armorInput already applied ordinaryFraction, so a factor of 1
            // here stops it from being applied twice.
            return frame.ordinaryZero ? 0F : Math.max(0F, ordinary * (frame.convertedAtArmor ? 1F : ordinaryFraction(frame)));
        }
        return frame.ordinaryZero ? 0F : ordinary;
    }

    /** Whether damage finalizers have to wait until the native defence has been passed. */
    public static boolean deferFinalizers(LivingEntity target, DamageSource source) {
        // This stays true until the frame has split when it has a true component, or until native
        // defence has passed when CrownCombat requires finalization; canceled frames never defer.
        Frame frame = frame(target, source); return frame != null && !frame.canceled() && (!frame.split && (frame.mode != Mode.ORDINARY || BrazenTransactions.hasTrueAddition(target, source)) || !frame.passedNativeDefense && CrownCombat.finalizationRequired(target, source));
    }

    /**
     * completeNative consumes and clears this flag.
     */
    public static void deferredFinalizers(LivingEntity target, DamageSource source) {
        Frame frame = frame(target, source); if (frame != null) frame.deferredFinalizers = true;
    }

    public static boolean hasTrueComponent(LivingEntity target, DamageSource source) {
        // Rejected frames never count here, but canceled ones can.
        Frame frame = frame(target, source); return frame != null && !frame.rejected && (frame.mode != Mode.ORDINARY && fixed(frame) > 0F || BrazenTransactions.hasTrueAddition(target, source));
    }

    /**
     * Unmanaged frames with deferred finalizers run the chain once after native defence:
     * CombatEvents.finalizeManaged, CrownCombat.floor, the bow and spear after-damage events, then
     * AresDamageHooks. A managed split frame that is not yet joined is prepared and joined first,
     * then goes through the same chain. All other cases pass the amount through.
     */
    public static float completeNative(LivingEntity target, DamageSource source, float amount) {
        Frame frame = frame(target, source); if (frame == null) return amount;
        if (!managed(target, source) && frame.deferredFinalizers && frame.passedNativeDefense) {
            // The flag is cleared before the cancel check, so a canceled frame does not run the
            // chain on a later call.
            frame.deferredFinalizers = false;
            if (frame.canceled()) return 0F;
            amount = CrownCombat.floor(target, source, CombatEvents.finalizeManaged(target, source, amount));
            return AresDamageHooks.completedEvents(target, source, SpearCombatEvents.afterDamageEvents(target, source, BowCombatEvents.afterDamageEvents(target, source, amount)));
        }
        if (!managed(target, source) || frame.joined || !frame.split) return amount;
        if (frame.canceled()) return 0F; frame.prepared = true; amount = afterEvents(target, source, amount);
        if (frame.deferredFinalizers) { amount = CrownCombat.floor(target, source, CombatEvents.finalizeManaged(target, source, amount)); amount = SpearCombatEvents.afterDamageEvents(target, source, BowCombatEvents.afterDamageEvents(target, source, amount)); }
        return AresDamageHooks.completedEvents(target, source, amount);
    }

    /**
     * This only marks a managed split frame as prepared so afterEvents may join it; the amount is
     * returned unchanged in every case.
     */
    public static float beforeEvents(LivingEntity target, DamageSource source, float ordinary) {
        Frame frame = frame(target, source);
        if (frame == null || !managed(target, source) || !frame.split) return ordinary;
        if (frame.canceled()) return ordinary;
        frame.prepared = true; return ordinary;
    }

    public static float afterEvents(LivingEntity target, DamageSource source, float amount) {
        Frame frame = frame(target, source); if (frame == null || !managed(target, source)) return amount;
        // A frame joins at most once. Replaced frames and non-finite or negative amounts are
        // returned untouched.
        if (frame.canceled()) return 0F; if (!frame.prepared || frame.joined || frame.replaced || !Float.isFinite(amount) || amount < 0F) return amount;
        frame.joined = true;
        // For example, amount 4, fixed 6, postMinimum 0 and minimum 2 give max(10, 2) + 0 = 10.
        float result = Math.max(amount + frame.fixed - frame.postMinimum, frame.minimum) + frame.postMinimum;
        result = aimed(source) ? ExProtectionRules.limitToHealthFloor(target, result) : ExProtectionRules.cap(target, source, result);
        // fixed is cut to the final result, so a result capped to 7 with fixed 9 leaves fixed at
        // 7, and fixedPart never reports more than was dealt.
        frame.fixed = Math.min(frame.fixed, Math.max(0F, result)); return result;
    }

    private static boolean aimed(DamageSource source) {
        return source instanceof ArtemisArrowDamageSource arrow && arrow.isTrueShot();
    }

    /**
     * This applies ordinaryFraction at armor time only when it lies strictly between 0 and 1, and
     * a NaN fraction fails both tests. For example, an Afterimage hit converted by half turns 8
     * into 4. Fractions of 0 or 1 are left for beforeAbsorption.
     */
    public static float armorInput(LivingEntity target, DamageSource source, float amount) {
        Frame frame = frame(target, source); if (frame == null || frame.convertedAtArmor) return amount;
        float ratio = ordinaryFraction(frame);
        if (frame.mode == Mode.ORDINARY || !(ratio > 0F) || !(ratio < 1F)) return amount;
        frame.convertedAtArmor = true; return amount * ratio;
    }
    /**
     * Setting split makes beforeAbsorption skip both its ratio step and its own split for this
     * frame.
     */
    public static void append(LivingEntity target, DamageSource source, float extra) {
        Frame frame = frame(target, source); if (frame != null && Float.isFinite(extra) && extra > 0F) { frame.fixed += extra; frame.split = true; }
    }

    /**
     * Reports the fixed share only after the join, and never more than amount; amount 10 with
     * fixed 3 gives 3.
     */
    public static float fixedPart(LivingEntity target, DamageSource source, float amount) {
        Frame frame = frame(target, source);
        return frame == null || !frame.joined || frame.replaced || frame.canceled() ? 0F : Math.min(Math.max(0F, amount), frame.fixed);
    }

    /**
     * Only the non-fixed part is reduced, and erosion weakens the reduction: amount 10, fixed 3,
     * multiplier 0.5 and erosion 0.2 give 3 + 7 × (1 - 0.5 × 0.8) = 7.2.
     */
    public static float reduceOrdinary(LivingEntity target, DamageSource source, float amount, double multiplier) {
        if (!Float.isFinite(amount) || amount <= 0F) return amount; float fixed = fixedPart(target, source, amount);
        return fixed + (float) ((amount - fixed) * (1D - (1D - multiplier) * (1F - CoeusSword.erosion(target))));
    }

    /**
     * From here on canceled() is true, so later hooks return 0 or pass the amount through.
     */
    public static void reject(LivingEntity target, DamageSource source) {
        Frame frame = frame(target, source); if (frame != null) frame.rejected = true;
    }

    /**
     * A replaced frame is skipped by scaleReserved, the afterEvents join, fixedPart and
     * scaleFixed.
     */
    public static void defensiveReplacement(LivingEntity target, DamageSource source) {
        Frame frame = frame(target, source); if (frame != null) frame.replaced = true;
    }
    public static void scaleFixed(LivingEntity target, DamageSource source, float multiplier) {
        Frame frame = frame(target, source); if (frame != null && frame.joined && !frame.replaced) frame.fixed *= multiplier;
    }

    /**
     * Unlike the other hooks, this matches the top frame by target alone. For a managed split
     * frame it returns target.m_6103_() in place of proposed.
     */
    public static float secondAbsorption(LivingEntity target, float proposed) {
        Frame frame = FRAMES.get().peek();
        return frame != null && frame.target == target && (frame.mode != Mode.ORDINARY || frame.fixed > 0F) && frame.split ? target.m_6103_() : proposed;
    }

    /**
     * NaN, infinities, zero and negative values all become 0.
     */
    private static float safe(float value) { return Float.isFinite(value) && value > 0F ? value : 0F; }
    private TrueDamageSettlement() {}
}
