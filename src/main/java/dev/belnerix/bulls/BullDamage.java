/*
 * Defines the bull's charge and flame damage types and a damage source that carries the bull's raw
 * damage and armor fraction. strike() builds a Source, deals it and counts the hit only if the
 * target's health or absorption actually fell. An effective hit stuns (charge) or scorches (flame)
 * the target through BullAfflictions and plays a hit sound. For flame, Source also overrides the
 * amount just before final protection.
 */
package dev.belnerix.bulls;

import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.pegasus.PegasusBond;
import dev.belnerix.protection.GuardLife;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class BullDamage {
    public static final ResourceKey<DamageType> CHARGE = key("colchian_bull_charge");
    public static final ResourceKey<DamageType> FLAME = key("colchian_divine_flame");
    private BullDamage() {}
    private static ResourceKey<DamageType> key(String n) { return ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("belnerix", n)); }
    public static final class Source extends DamageSource implements OutgoingDamageContext {
        public final boolean flame; public final float raw; public final float armor; private final LivingEntity victim;
        /**
         * Flame deals 5% of the target's maximum health, 2 against 40; a charge deals 20, or 40
         * when enraged, with armor fraction 0.5, or 0.1 when enraged.
         */
        Source(BronzeBull bull, LivingEntity target, boolean flame) { super(ModDamageSources.holder(bull.m_9236_(),
                flame ? FLAME : CHARGE), bull); this.flame = flame; this.raw = flame ? target.m_21233_() * 0.05F :
                bull.enraged() ? 40 : 20; this.armor = bull.enraged() ? 0.1F : 0.5F; victim = target; }
        @Override public float armorFraction() { return flame ? 1 : armor; }
        /**
         * Only flame against the life it was aimed at replaces the ordinary amount: raw, scaled by
         * the incoming multiplier under shared protection, then capped; anything else passes ord
         * through.
         */
        @Override public float beforeFinalProtection(LivingEntity target, float ord) {
            return flame && PegasusBond.sameLife(target, victim) ? ExProtectionRules.cap(target, this,
                    ExProtectionRules.hasSharedProtection(target) ? raw * ExProtectionRules.incomingMultiplier(target, this) : raw) : ord;
        }
    }
    public static boolean strike(BronzeBull bull, LivingEntity target, boolean flame) {
        if (bull.m_9236_().f_46443_ || !bull.legal(target)) return false;
        Source source = new Source(bull, target, flame);
        // Health and absorption are read before the hit so acceptance alone, with nothing lost,
        // does not count as a hit.
        float hp = GuardLife.health(target), absorption = target.m_6103_();
        int old = target.f_19802_;
        // Flame ignores invulnerability frames but never shortens them.
        if (flame) target.f_19802_ = 0;
        try {
            boolean accepted = target.m_6469_(source, source.raw);
            boolean effective = accepted && (hp > GuardLife.health(target) || absorption > target.m_6103_());
            if (effective) { if (flame) BullAfflictions.scorch(target); else BullAfflictions.stun(target);
                BullSounds.play(bull, flame ? "flame_hit" : "charge_hit", 0.8F, 1); }
            return effective;
        } finally { if (flame) target.f_19802_ = Math.max(old, target.f_19802_); }
    }
}
