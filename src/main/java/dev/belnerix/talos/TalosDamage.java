/*
 * Applies Talos attacks of three kinds and reports whether each one landed. strike computes the
 * amount, wraps it in a Source and passes both to target.m_6469_. While that call runs, the two
 * highest-priority listeners store the hurt and damage events on the Source, so canceled() can
 * inspect them afterwards. The drop in the target's health and absorption then decides the Result.
 * For SLAM, splitArmor takes a true portion off the after-armor amount and rejoin later adds it
 * back.
 */
package dev.belnerix.talos;

import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TalosDamage {
    public enum Kind { SLAM, HEAT, REVENGE }

    public static final ResourceKey<DamageType> TRUE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("belnerix", "talos_true"));

    public static final class Source extends DamageSource implements OutgoingDamageContext {
        public final Kind kind;
        public final LivingEntity target;
        public final float raw;
        public final float trueRatio;
        public float truePart, physicalAtArmor;
        public LivingHurtEvent hurtEvent;
        public LivingDamageEvent damageEvent;

        Source(TalosEntity owner, LivingEntity target, Kind kind, float amount) {
            // REVENGE uses the TRUE key, HEAT uses f_268515_, and SLAM uses f_268566_.
            super(ModDamageSources.holder(owner.m_9236_(), kind == Kind.REVENGE ? TRUE : kind == Kind.HEAT ? DamageTypes.f_268515_ : DamageTypes.f_268566_), owner);
            this.kind = kind;
            this.target = target;
            this.raw = amount;
            // Only SLAM carries a true share: the m_21233_ * 0.02 bonus as a fraction of the whole
            // amount. For example, m_21233_ 200 gives amount 19 and ratio 4/19.
            trueRatio = kind == Kind.SLAM ? owner.m_21233_() * 0.02F / amount : 0F;
        }

        @Override public float armorFraction() { return 1F; }
        @Override public float beforeFinalProtection(LivingEntity target, float afterArmor) { return afterArmor; }

        public boolean canceled() {
            // An event field stays null when that event never fired for this source, so it cannot
            // mark the hit as canceled.
            return hurtEvent != null && hurtEvent.isCanceled() || damageEvent != null && damageEvent.isCanceled();
        }

        /**
         * Example: with ratio 4/19, splitArmor(9.5) stores truePart 2 and returns 7.5.
         */
        public float splitArmor(float afterArmor) {
            truePart = afterArmor * trueRatio;
            physicalAtArmor = afterArmor - truePart;
            return physicalAtArmor;
        }
    }

    public record Result(boolean effective, float health, float absorption) {}

    public static float rejoin(DamageSource source, float afterMelee) {
        // Adds whatever truePart splitArmor last stored, which stays 0 until splitArmor is called.
        // With the numbers above, rejoin(7.5) gives 9.5.
        return source instanceof Source s && s.kind == Kind.SLAM ? afterMelee + s.truePart : afterMelee;
    }

    public static Result strike(TalosEntity owner, LivingEntity target, Kind kind) {
        if (owner.m_9236_().f_46443_ || !owner.m_6084_() || !target.m_6084_()) return new Result(false, 0F, 0F);
        // HEAT scales with the owner's m_21233_, so 200 gives 20. REVENGE scales with the
        // target's, so 50 gives 10.
        float amount = kind == Kind.SLAM ? 15F + owner.m_21233_() * 0.02F
                : kind == Kind.HEAT ? owner.m_21233_() * 0.10F : target.m_21233_() * 0.20F;
        // Legality is checked before the hit lands, and attackLanded fires only for legal targets.
        boolean enemy = owner.combat.legal(target);
        float beforeHealth = target.m_21223_(), beforeAbsorb = target.m_6103_();
        Source source = new Source(owner, target, kind, amount);
        target.m_6469_(source, amount);
        // Drops are clamped at 0, so a gain during the hit never counts as damage.
        float health = Math.max(0F, beforeHealth - target.m_21223_());
        float absorption = Math.max(0F, beforeAbsorb - target.m_6103_());
        boolean effective = !source.canceled() && (health > 0F || absorption > 0F);
        if (effective && enemy) owner.combat.eyeBeam.attackLanded();
        return new Result(effective, health, absorption);
    }

    /**
     * receiveCanceled keeps the event recorded even if it arrives already canceled. Because the
     * event object itself is stored, canceled() also sees cancellations made by later listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void hurt(LivingHurtEvent event) {
        if (event.getSource() instanceof Source source) source.hurtEvent = event;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void damage(LivingDamageEvent event) {
        if (event.getSource() instanceof Source source) source.damageEvent = event;
    }

    private TalosDamage() {}
}
