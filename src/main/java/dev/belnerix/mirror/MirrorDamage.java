/*
 * Defines the mirror's two damage types and the sources that carry them. Transfer sources hit with
 * a full armor fraction. When the target shares a life with the original victim, as PegasusBond
 * decides, a Transfer recomputes its amount from the stored raw value through protectedAmount
 * instead of using the ordinary amount. swordDamage sizes the energy sword hit.
 */
package dev.belnerix.mirror;

import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.kyknoscombat.api.DamagePolicySource;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.pegasus.PegasusBond;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class MirrorDamage {
    public static final ResourceKey<DamageType> TRANSFER = key("mirror_transferred_damage");
    public static final ResourceKey<DamageType> SWORD = key("mirror_energy_sword");

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix", id));
    }

    /**
     * True only for a Transfer source that also carries the TRANSFER damage type.
     */
    public static boolean absolute(DamageSource source) {
        return source instanceof Transfer && source.m_276093_(TRANSFER);
    }

    /**
     * The shared-protection multiplier applies only to targets that have shared protection, but
     * the cap from ExProtectionRules applies to every target.
     */
    public static float protectedAmount(LivingEntity target, DamageSource source, float amount) {
        float moderated = ExProtectionRules.hasSharedProtection(target)
                ? amount * ExProtectionRules.incomingMultiplier(target, source)
                : amount;
        return ExProtectionRules.cap(target, source, moderated);
    }

    public static float swordDamage(float playerMax, float mirrorMax) {
        // Non-finite or non-positive maxima yield 0 rather than the 15 floor.
        if (!MirrorSnapshot.finite(playerMax) || !MirrorSnapshot.finite(mirrorMax)
                || playerMax <= 0 || mirrorMax <= 0) return 0;
        // Example: playerMax 20 and mirrorMax 200 give max(15, 0.6, 24) = 24; with mirrorMax 100
        // the 12 loses to the 15 floor.
        return Math.max(15F, Math.max(playerMax * 0.03F, mirrorMax * 0.12F));
    }

    public static final class Transfer extends DamageSource implements OutgoingDamageContext,
            DamagePolicySource {
        private final LivingEntity original;
        /**
         * This is the damage amount as given at construction, used in place of the ordinary amount
         * when the target shares a life with original.
         */
        public final float raw;

        public Transfer(MirrorShade shade, LivingEntity original, float raw) {
            super(ModDamageSources.holder(shade.m_9236_(), TRANSFER), shade);
            this.original = original;
            this.raw = raw;
        }

        @Override public float armorFraction() { return 1F; }

        @Override
        public float beforeFinalProtection(LivingEntity target, float ordinary) {
            return PegasusBond.sameLife(target, original)
                    ? MirrorDamage.protectedAmount(target, this, raw) : ordinary;
        }

        @Override public DamagePolicy kyknosDamagePolicy(LivingEntity target) {
            return new DamagePolicy(false, true, true, 0F);
        }
    }

    public static final class Sword extends DamageSource {
        public Sword(MirrorShade shade) { super(ModDamageSources.holder(shade.m_9236_(), SWORD), shade); }
    }

    private MirrorDamage() {}
}
