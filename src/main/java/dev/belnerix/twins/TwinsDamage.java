/*
 * Delivers a Twins brother's hit on a target and measures whether it actually cost health or
 * absorption. strike and bonusStrike build a Source that snapshots the target's absorption and
 * health, push it on a per-thread stack, call m_6469_ and then pop it. Hooks that receive that
 * Source record what happened on it: the two event handlers store the events, observeHealth the
 * lowest health seen, prevent a prevention, afterDamage the settled amount. Afterwards the
 * snapshot is compared with the target's state to judge effectiveness, keep the encounter's combo
 * bookkeeping and send cues.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.ares.AresDamageHooks;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.pegasus.PegasusBond;
import dev.belnerix.protection.GuardLife;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TwinsDamage {
    /**
     * Damage type key "belnerix:twins_true", chosen in Source for true strikes; every other strike
     * uses DamageTypes.f_268566_.
     */
    public static final ResourceKey<DamageType> TRUE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix", "twins_true"));
    /**
     * Counters of effective hits, one increment per effective strike; a combo counts only as a
     * combo even though it is also true damage.
     */
    public static long effectiveNormal, effectiveCombo, effectiveRevenge;
    /**
     * The brother whose effective non-true hit marked a target, and the game tick of that hit;
     * strike uses it to detect a combo within 40 ticks.
     */
    public record First(UUID brother, long tick) {}
    /**
     * Outcome of a strike; health and absorption are the amounts actually lost, never negative.
     */
    public record Result(boolean effective, boolean trueDamage, float health, float absorption) {}
    /**
     * A damage source that also records one strike: a snapshot taken at construction plus whatever
     * the hooks note while the hit is applied.
     */
    public static final class Source extends DamageSource {
        public final float raw, absorption;
        public final float initialHealth;
        /**
         * Starts equal to initialHealth and only ever decreases through observeHealth, so damage
         * that a later heal hides is still counted.
         */
        public float lowestHealth;
        public final boolean trueDamage;
        public final LivingEntity target;
        public boolean prevented;
        public boolean settled;
        public float settledDamage;
        public LivingHurtEvent hurtEvent;
        public LivingDamageEvent damageEvent;
        Source(AloEntity attacker, LivingEntity victim, boolean truth) {
            this(attacker, victim, truth, (float) attacker.m_21133_(Attributes.f_22281_));
        }
        Source(AloEntity attacker, LivingEntity victim, boolean truth, float amount) {
            super(ModDamageSources.holder(attacker.m_9236_(), truth ? TRUE : DamageTypes.f_268566_), attacker);
            raw = amount; trueDamage = truth; target = victim;
            absorption = victim.m_6103_(); initialHealth = lowestHealth = GuardLife.health(victim);
        }
        /**
         * Either recorded event being canceled counts, and cancellation is read at call time, so
         * it reflects the event's final state.
         */
        boolean canceled() { return hurtEvent != null && hurtEvent.isCanceled() || damageEvent != null && damageEvent.isCanceled(); }
        /**
         * The raw amount times the protection multiplier of the target's PegasusBond authority, or
         * the raw amount unchanged when that authority does not protect against normal damage.
         */
        float protectedRaw() {
            LivingEntity authority = PegasusBond.authority(target);
            return raw * (ExProtectionRules.protectsNormalDamage(authority) ? ExProtectionRules.incomingMultiplier(authority, this) : 1.0F);
        }
    }
    /**
     * Stack rather than a single slot, so a strike started inside another strike's damage call
     * tracks its own Source and then restores the outer one. The thread-local is removed once the
     * stack empties.
     */
    private static final ThreadLocal<Deque<Source>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
    public static Result strike(AloEntity attacker, LivingEntity target) {
        // The same all-zero, ineffective Result is returned for every early rejection.
        if (attacker.m_9236_().f_46443_ || !attacker.m_6084_() || !target.m_6084_()) return new Result(false, false, 0F, 0F);
        TwinsEncounter pair = attacker.combat.encounter();
        long now = attacker.m_9236_().m_46467_();
        // Drops marks older than 40 ticks before reading them, so a stale mark cannot start a
        // combo.
        pair.firstHits.values().removeIf(h -> now - h.tick() > 40L);
        boolean dual = pair.state.equals("DUAL") && pair.partner(attacker) != null && pair.partner(attacker).m_6084_();
        First first = pair.firstHits.get(target.m_20148_());
        // A combo needs the DUAL state, a live partner in the same level, and a mark by the other
        // brother. Example: Alo marks the target at tick 100; Ade hitting it at tick 130 is a
        // combo, at tick 141 it is not.
        boolean combo = dual && first != null && !first.brother().equals(attacker.m_20148_()) && now - first.tick() <= 40L;
        // A combo is always true damage; otherwise TwinsRevenge.rollTrue decides.
        Source source = new Source(attacker, target, combo || TwinsRevenge.rollTrue(attacker));
        SCOPES.get().push(source);
        try { target.m_6469_(source, source.raw); }
        finally {
            SCOPES.get().pop();
            if (SCOPES.get().isEmpty()) SCOPES.remove();
        }
        // Health lost is measured from the lowest value seen. Example: initial 20, a low of 12,
        // then a heal to 15 gives 20 − 12 = 8, not 5. Absorption lost is the snapshot minus the
        // current value, so absorption 6 down to 2 gives 4.
        float hp = Math.max(0F, source.initialHealth - Math.min(GuardLife.health(target), source.lowestHealth)), abs = Math.max(0F, source.absorption - target.m_6103_());
        boolean valid = !source.canceled() && !source.prevented && (hp > 0F || abs > 0F);
        // In DUAL, an effective true hit clears the mark so a combo cannot chain. An effective
        // normal hit marks the target for this brother, replacing any earlier mark.
        if (valid && dual)
            if (source.trueDamage) pair.firstHits.remove(target.m_20148_());
            else pair.firstHits.put(target.m_20148_(), new First(attacker.m_20148_(), now));
        if (valid) {
            if (combo) effectiveCombo++; else if (source.trueDamage) effectiveRevenge++; else effectiveNormal++;
            if (combo) TwinsNetwork.comboHit(target); else if (source.trueDamage) TwinsNetwork.cue(target, 2, 8); else if (dual) TwinsNetwork.cue(target, 1, 40);
        }
        return new Result(valid, source.trueDamage, hp, abs);
    }
    /**
     * Always deals true damage of the given amount; it skips combo marks and counters but uses the
     * same effectiveness test as strike.
     */
    public static Result bonusStrike(AloEntity attacker, LivingEntity target, float amount) {
        if (attacker.m_9236_().f_46443_ || !attacker.m_6084_() || !target.m_6084_() || !Float.isFinite(amount) || amount <= 0F)
            return new Result(false, true, 0F, 0F);
        Source source = new Source(attacker, target, true, amount);
        SCOPES.get().push(source);
        try { target.m_6469_(source, amount); }
        finally {
            SCOPES.get().pop();
            if (SCOPES.get().isEmpty()) SCOPES.remove();
        }
        float hp = Math.max(0F, source.initialHealth - Math.min(GuardLife.health(target), source.lowestHealth));
        float abs = Math.max(0F, source.absorption - target.m_6103_());
        boolean valid = !source.canceled() && !source.prevented && (hp > 0F || abs > 0F);
        if (valid) TwinsNetwork.cue(target, 2, 8);
        return new Result(valid, true, hp, abs);
    }
    /**
     * HIGHEST priority and receiveCanceled make sure the event is stored even when canceled, so
     * canceled() can still see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void hurt(LivingHurtEvent event) {
        if (event.getSource() instanceof Source source && PegasusBond.sameLife(event.getEntity(), source.target)) source.hurtEvent = event;
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void damage(LivingDamageEvent event) {
        if (event.getSource() instanceof Source source && PegasusBond.sameLife(event.getEntity(), source.target)) source.damageEvent = event;
    }

    /**
     * For true damage, the incoming amount is replaced by protectedRaw, so reductions applied to
     * amount before this point are discarded. A prevented or canceled strike yields 0.
     */
    public static float afterHurt(LivingEntity target, DamageSource damageSource, float amount) {
        if (TrueDamageSettlement.managed(target, damageSource)) return amount;
        if (!(damageSource instanceof Source source) || !PegasusBond.sameLife(source.target, target)) return amount;
        if (source.prevented || source.canceled()) return 0F;
        if (!source.trueDamage || !Float.isFinite(amount) || amount <= 0F) return amount;
        float protectedDamage = source.protectedRaw();
        return protectedDamage;
    }

    /**
     * Settles a true strike once and reports the result to AresDamageHooks. Sources handled by
     * TrueDamageSettlement pass through unless prevented or canceled.
     */
    public static float afterDamage(LivingEntity target, DamageSource damageSource, float amount) {
        if (TrueDamageSettlement.managed(target, damageSource)) return damageSource instanceof Source source && (source.prevented || source.canceled()) ? 0F : amount;
        if (!(damageSource instanceof Source source) || !PegasusBond.sameLife(source.target, target)) return amount;
        if (source.prevented || source.canceled()) return 0F;
        if (!source.trueDamage || !Float.isFinite(amount) || amount < 0F) return amount;
        // A zero amount settles the strike at 0, so later calls return at most 0.
        if (amount == 0F) { source.settled = true; source.settledDamage = 0F; AresDamageHooks.completedEvents(target, damageSource, 0F); return 0F; }
        // Repeat calls can only lower the settled figure, never raise it.
        if (source.settled) return Math.min(amount, source.settledDamage);
        // Absorption comes from the construction snapshot. Example: protected raw 30 and
        // absorption 8 give 22 before ExProtectionRules.cap.
        float result = ExProtectionRules.cap(target, damageSource, Math.max(0F, source.protectedRaw() - source.absorption));
        source.settled = true;
        source.settledDamage = result;
        AresDamageHooks.completedEvents(target, damageSource, result);
        return result;
    }

    public static void prevent(LivingEntity target, DamageSource source) {
        // Also reports a completed result of 0, so a prevented strike is still closed out by
        // AresDamageHooks.
        if (source instanceof Source damageSource && PegasusBond.sameLife(damageSource.target, target)) { damageSource.prevented = true; AresDamageHooks.completedEvents(target, source, 0F); }
    }
    public static void observeHealth(LivingEntity entity) {
        TwinsRelicDamage.observeHealth(entity);
        // Only the innermost strike is updated, and only when the entity shares a life with its
        // target.
        Source s = SCOPES.get().peek();
        if (s != null && PegasusBond.sameLife(s.target, entity)) s.lowestHealth = Math.min(s.lowestHealth, GuardLife.health(entity));
    }
}
