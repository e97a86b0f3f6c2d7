/*
 * Builds the damage sources used by Spartos attacks and classifies incoming damage for them.
 * strike sends a Source through the target's hurt call; for special sources, Source.prepare runs
 * CursePlan.prepare once to try applying a random configured curse, and doubles the damage when
 * the curse is not accepted. CursePlan keeps a copy of the target's previous effect so rollback
 * can restore it while the installed instance is still in place. trueSource and physical are
 * predicates over damage sources from other modules.
 */
package dev.belnerix.colchis;

import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.brazen.BrazenDamage;
import dev.belnerix.bulls.BullDefense;
import dev.belnerix.colchis.mixin.TeethEffectAccess;
import dev.belnerix.colchis.mixin.TeethLivingAccess;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.mirror.MirrorDamage;
import dev.belnerix.pegasus.PegasusDamage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public final class SpartosDamage {
    private SpartosDamage() { }

    /**
     * Each role string maps to its own damage type key, so sword gives dragon_tooth_sword.
     */
    public static ResourceKey<DamageType> key(String role) {
        return ResourceKey.m_135785_(Registries.f_268580_, TeethModule.id("dragon_tooth_" + role));
    }

    public static final class CursePlan {
        public final LivingEntity target;
        public final MobEffect effect;
        public final MobEffectInstance old;
        public final MobEffectInstance installed;
        public final boolean accepted;
        private final boolean changed;

        private CursePlan(LivingEntity target, MobEffect effect, MobEffectInstance old,
                MobEffectInstance installed, boolean accepted, boolean changed) {
            this.target = target;
            this.effect = effect;
            this.old = old;
            this.installed = installed;
            this.accepted = accepted;
            this.changed = changed;
        }

        static CursePlan prepare(LivingEntity target, Spartos owner) {
            List<MobEffect> allowed = new ArrayList<>();
            // Config entries are kept only if they resolve to a registered effect that is not
            // instant, is harmful and belongs to the minecraft namespace; unknown names are
            // skipped.
            for (String value : TeethConfig.CURSES.get()) {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(value));
                if (effect != null && !effect.m_8093_() && effect.m_19483_() == MobEffectCategory.HARMFUL
                        && ForgeRegistries.MOB_EFFECTS.getKey(effect).m_135827_().equals("minecraft"))
                    allowed.add(effect);
            }
            // With nothing eligible, the plan carries no effect and is not accepted, so a special
            // source doubles its damage and rollback does nothing.
            if (allowed.isEmpty()) return new CursePlan(target, null, null, null, false, false);
            MobEffect effect = allowed.get(owner.m_217043_().m_188503_(allowed.size()));
            MobEffectInstance previous = target.m_21124_(effect);
            // A copy of the prior instance is kept because the live one may be changed in place
            // below.
            MobEffectInstance old = previous == null ? null : new MobEffectInstance(previous);
            // Stacks one level above the current amplifier, capped by config: with cap 2, an
            // existing amplifier 1 gives 2, an existing 2 stays at 2, and no prior effect gives 0.
            int amplifier = Math.min(TeethConfig.MAX_AMPLIFIER.get(),
                    previous == null ? 0 : previous.m_19564_() + 1);
            MobEffectInstance candidate = new MobEffectInstance(effect, TeethConfig.DURATION.get(),
                    amplifier, false, true, true);
            boolean permitted = target.m_7301_(candidate);
            boolean added = permitted && target.m_147207_(candidate, owner);
            MobEffectInstance now = target.m_21124_(effect);
            // An equal effect already present is not replaced; refresh its duration in place instead
            // when its remaining time is shorter and finite.
            if (permitted && !added && now == previous && now != null && now.m_19564_() == amplifier) {
                if (now.m_19557_() >= 0 && now.m_19557_() < candidate.m_19557_()) {
                    ((TeethEffectAccess) now).teeth$duration(candidate.m_19557_());
                    ((TeethLivingAccess) target).teeth$updated(now, false, owner);
                }
                added = true;
            }
            // Accepted only if the target ends up with the effect at no less than the requested
            // amplifier and with time remaining, an unlimited one included.
            boolean accepted = permitted && added && now != null && now.m_19564_() >= amplifier && (now.m_19557_() > 0 || now.m_267577_());
            // The last flag records whether the target's effect may have been altered, and only
            // then will rollback act.
            return new CursePlan(target, effect, old, now, accepted, permitted && (added || now != previous));
        }

        public void rollback() {
            if (effect == null || !changed) return;
            MobEffectInstance now = target.m_21124_(effect);
            // Rolls back only if the target still holds the exact instance this plan ended with; a
            // later replacement by another source is left alone.
            if (now == installed) {
                target.m_21195_(effect);
                if (old != null) target.m_7292_(new MobEffectInstance(old));
            }
        }
    }

    public static final class Source extends DamageSource implements OutgoingDamageContext {
        public final LivingEntity target;
        public final float fixed;
        public final boolean special;
        public final boolean ragePiercing;
        public final Spartos warrior;
        public CursePlan curse;
        private boolean prepared;

        public Source(Spartos warrior, LivingEntity target, String role, float fixed, Entity direct, boolean special) {
            super(ModDamageSources.holder(warrior.m_9236_(), key(role)), direct, warrior);
            this.target = target;
            this.fixed = fixed;
            this.special = special;
            this.warrior = warrior;
            // Rolled once per source: while the warrior is enraged, about half of its sources
            // pierce.
            this.ragePiercing = warrior.enraged() && warrior.m_217043_().m_188501_() < 0.5F;
        }

        /**
         * Reports 0.5 for the spear damage type and 1.0 for every other role.
         */
        @Override public float armorFraction() { return m_276093_(key("spear")) ? 0.5F : 1.0F; }
        @Override public float beforeFinalProtection(LivingEntity target, float physical) { return physical; }

        public float prepare(float amount) {
            // Runs at most once per source, and only for special sources with positive damage: 10
            // damage stays 10 when the curse is accepted and becomes 20 when it is not.
            if (!special || prepared || amount <= 0.0F) return amount;
            prepared = true;
            curse = CursePlan.prepare(target, warrior);
            return curse.accepted ? amount : amount * 2.0F;
        }
    }

    public static boolean strike(Spartos warrior, LivingEntity target, String role) {
        float fixed = 0.0F;
        float physical = 16.0F;
        // Sword hits compare the target's and the warrior's values of the same attribute. At or
        // above the warrior's value, physical drops to 12 and fixed becomes 4% of the warrior's
        // m_21233_ value, so 8 for 200; below it, 18 physical and no fixed. Other roles deal 16.
        if (role.equals("sword")) {
            boolean armored = target.m_21133_(Attributes.f_22284_)
                    >= warrior.m_21133_(Attributes.f_22284_);
            physical = armored ? 12.0F : 18.0F;
            fixed = armored ? warrior.m_21233_() * 0.04F : 0.0F;
        }
        // Sources built here are never special, so prepare leaves their damage unchanged and no
        // curse is tried.
        return target.m_6469_(new Source(warrior, target, role, fixed, warrior, false), physical);
    }

    /**
     * True if any one of the listed module checks marks the source as true or absolute damage.
     */
    public static boolean trueSource(DamageSource source) {
        return BossDamagePolicy.verifiedEx(source)
                || source instanceof ArtemisArrowDamageSource arrow && arrow.isTrueShot()
                || source instanceof SpearDamageSource spear && spear.isAbsoluteStrike()
                || source instanceof AresDamageSource ares && ares.absolute() > 0.0F
                || source instanceof BrazenDamage.Source brazen && brazen.kind.trueDamage
                || MirrorDamage.absolute(source) || PegasusDamage.heroic(source);
    }

    /**
     * A source counts as physical if it is a Spartos Source, if BullDefense calls it physical, or
     * if it has the first tag but not the second.
     */
    public static boolean physical(DamageSource source) {
        return source instanceof Source || BullDefense.physical(source)
                || source.m_269533_(DamageTypeTags.f_268524_) && !source.m_269533_(DamageTypeTags.f_268490_);
    }
}
