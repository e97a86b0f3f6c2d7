/*
 * Defines the bird's dive and copper-feather damage types and decides how much incoming damage a
 * bird keeps. finalDamage reduces ordinary hits through the shared settlement helper and caps
 * doubled weapons. It then zeroes any hit still below the bird's settled threshold, unless the hit
 * is administrative or a true Artemis shot or lands while the bird is stunned.
 */
package dev.belnerix.stymphalus;

import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.BowCombatEvents;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.pegasus.PegasusDamage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

/** Bird-specific damage policy over common Artemis true-shot support. */
public final class BirdDamage {
    public static final ResourceKey<DamageType> DIVE = key("stymphalian_dive");
    public static final ResourceKey<DamageType> FEATHER = key("stymphalian_copper_feather");
    /**
     * Damage dealt by a diving bird, with the bird as attacker; it reports DEFENSE_RETAINED (0.20)
     * as its armour fraction and leaves the amount unchanged before final protection.
     */
    public static final class DiveSource extends DamageSource implements OutgoingDamageContext {
        public DiveSource(StymphalianBird bird) { super(ModDamageSources.holder(bird.m_9236_(), DIVE), bird); }
        @Override
        public float armorFraction() { return BirdTuning.DEFENSE_RETAINED; }
        @Override
        public float beforeFinalProtection(LivingEntity target, float amount) { return amount; }
    }
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix", path));
    }
    public static DamageSource feather(CopperFeather feather, Entity owner) {
        return new DamageSource(ModDamageSources.holder(feather.m_9236_(), FEATHER), feather, owner);
    }
    /**
     * Both checks must hold: the source is an Artemis arrow flagged as a true shot, and its damage
     * type is the TRUE_ARROW key.
     */
    public static boolean trueArtemis(DamageSource source) {
        return source instanceof ArtemisArrowDamageSource arrow
                && arrow.isTrueShot() && source.m_276093_(BowCombatEvents.TRUE_ARROW);
    }
    public static boolean projectile(DamageSource source) {
        // A hit counts as a projectile if its type carries the vanilla projectile tag or its
        // direct entity is any Projectile.
        return source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile;
    }
    public static boolean administrative(DamageSource source) {
        // These two vanilla damage types skip both the reduction and the threshold in finalDamage.
        return source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_);
    }
    /**
     * Non-bird victims pass through unchanged. Heroic or administrative hits and amounts that are
     * non-finite, zero or negative skip the reduction. Example: a bird with 60 max health has a
     * threshold of 36, so a hit retained as 30 settles to 0 with an armour sound, while 40 goes
     * through.
     */
    public static float finalDamage(LivingEntity victim, DamageSource source, float amount) {
        if (!(victim instanceof StymphalianBird bird)) return amount;
        float retained = !PegasusDamage.heroic(source) && !administrative(source) && Float.isFinite(amount) && amount > 0
                ? TrueDamageSettlement.reduceOrdinary(victim, source, amount, BirdTuning.DAMAGE_RETAINED) : amount;
        // The cap is given the victim's maximum health along with the source.
        if (BossDamagePolicy.doubledWeapon(source)) retained = BossDamagePolicy.cap(source, retained, victim.m_21233_());
        if (administrative(source) || bird.stunned() || trueArtemis(source)
                || !BirdTuning.belowSettledThreshold(retained, bird.m_21233_())) return retained;
        TrueDamageSettlement.reject(victim, source);
        bird.armorSound();
        return 0;
    }
    private BirdDamage() {}
}
