/*
 * Turns damage aimed at a Twins brother into the amount actually allowed, based on the encounter's
 * revenge state. settle is the entry point: it skips sources exempt from the limits, applies cap,
 * raises the result to any minimum from the artifact policy, bounds it by hardLimit, and records a
 * diagnostic line on the brother.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.heracles.HeraclesCopperBurst;
import dev.belnerix.kyknoscombat.ArtifactSources;
import dev.belnerix.kyknoscombat.api.DamagePolicy;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

public final class TwinsDefense {
    private TwinsDefense(){}
    /**
     * Always false when m_20194_ is null. Otherwise true only in REVENGE or FINAL_REVENGE with
     * this brother's own flag set: revengeD for Ade, revengeA for the other.
     */
    public static boolean revengePhase(AloEntity entity){if(entity.m_20194_()==null)return false;TwinsEncounter pair=entity.combat.encounter();return (pair.state.equals("REVENGE")||pair.state.equals("FINAL_REVENGE"))&&(entity.isAde()?pair.revengeD:pair.revengeA);}
    /**
     * Capped during a revenge phase, or before any revival while this brother's revenge flag is
     * still unset.
     */
    public static boolean capped(AloEntity entity){if(entity.m_20194_()==null)return false;TwinsEncounter pair=entity.combat.encounter();return revengePhase(entity)||!pair.hasAnyBrotherRevived&&(entity.isAde()?!pair.revengeD:!pair.revengeA);}
    /**
     * In a revenge phase the limit is 18% of m_21233_ for doubled weapons and 12% otherwise.
     * Example: 400 gives 72 or 48.
     */
    public static float hardLimit(AloEntity entity,DamageSource source){return HeraclesCopperBurst.uncapped(source)?Float.MAX_VALUE:revengePhase(entity)?entity.m_21233_()*(BossDamagePolicy.doubledWeapon(source)?.18F:.12F):BossDamagePolicy.hardLimit(source,entity.m_21233_());}
    public static float cap(AloEntity entity,DamageSource source,float damage){
        if(!capped(entity)||HeraclesCopperBurst.uncapped(source))return damage;
        if(!revengePhase(entity))return BossDamagePolicy.cap(source,damage,entity.m_21233_());
        boolean divine=BossDamagePolicy.doubledWeapon(source);
        // The curve figures are 0.12 and 0.18 for doubled weapons, 0.06 and 0.12 otherwise.
        return BossDamagePolicy.curve(damage,entity.m_21233_(),divine?.12F:.06F,divine?.18F:.12F);
    }
    public static float settle(LivingEntity target,DamageSource source,float damage){
        // Non-twins, non-positive and non-finite damage pass through untouched, without a
        // diagnostic line.
        if(!(target instanceof AloEntity twin)||damage<=0.0F||!Float.isFinite(damage))return damage;
        if(!capped(twin)||source.m_276093_(DamageTypes.f_286979_))return damage;
        DamagePolicy policy=ArtifactSources.policy(source,twin);
        if(policy.bypassDefense())return damage;
        float value=cap(twin,source,damage);
        if(policy.minimumHealthDamage()>0.0F&&Float.isFinite(policy.minimumHealthDamage()))
            value=Math.min(hardLimit(twin,source),Math.max(value,policy.minimumHealthDamage()));
        twin.combat.lastIncoming="source="+source.m_19385_()+" beforeCap="+damage+" settled="+value;
        return value;
    }
}
