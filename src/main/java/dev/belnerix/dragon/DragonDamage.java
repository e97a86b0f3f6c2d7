/*
 * Deals dragon damage through a custom DamageSource whose type key is "colchian_" plus a kind
 * name, and reports whether the target truly lost life. Source keeps the victim and raw amount,
 * and for the "corrosion" kind hands final protection to MirrorDamage.
 */
package dev.belnerix.dragon;

import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.mirror.MirrorDamage;
import dev.belnerix.pegasus.PegasusBond;
import dev.belnerix.protection.GuardLife;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class DragonDamage {
    public static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, DragonModule.id("colchian_" + name));
    }

    public static boolean hit(ColchianDragon dragon, LivingEntity target, String kind, float amount) {
        // Guarded health plus absorption is compared before and after, so a hit soaked entirely
        // returns false even when hurt accepted it.
        float before = GuardLife.health(target) + target.m_6103_();
        boolean accepted = target.m_6469_(new Source(dragon, target, kind, amount), amount);
        return accepted && GuardLife.health(target) + target.m_6103_() < before;
    }

    public static final class Source extends DamageSource implements OutgoingDamageContext {
        public final LivingEntity victim;
        public final float raw;
        public final boolean absolute;

        Source(ColchianDragon dragon, LivingEntity target, String kind, float amount) {
            super(ModDamageSources.holder(dragon.m_9236_(), key(kind)), dragon);
            victim = target;
            raw = amount;
            // Only the "corrosion" kind is treated as absolute.
            absolute = kind.equals("corrosion");
        }

        @Override
        public float armorFraction() { return 1.0F; }

        @Override
        public float beforeFinalProtection(LivingEntity target, float amount) {
            // For absolute hits on the victim or an entity sharing its life, the amount is
            // recomputed from raw instead of the already reduced amount.
            return absolute && PegasusBond.sameLife(target, victim)
                    ? MirrorDamage.protectedAmount(target, this, raw) : amount;
        }
    }

    private DragonDamage() {}
}
