/*
 * Applies heals to players through the Fleece. An external heal is multiplied by the reserve,
 * written up to maximum health, and any overflow past maximum is added back to the reserve.
 * normalWrite turns a requested health value into such a heal. regenerate sets a thread-local flag
 * so that its one-point heal reaches normalWrite tagged as FLEECE_REGENERATION.
 */
package dev.belnerix.fleece;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.heracles.HealingRequests;
import dev.belnerix.heracles.WoundLedger;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.titan.TitanForgeLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * External heals are enhanced by the Fleece reserve; healing beyond maximum health is returned to the reserve.
 */
public final class FleeceHealing {
    /**
     * Only NORMAL_HEAL and FORCED_HEAL look up a Fleece, so only they are enhanced or refill the
     * reserve; NORMAL_HEAL and FLEECE_REGENERATION are dropped while FleeceSystem.blocked holds.
     */
    public enum Source { NORMAL_HEAL, FORCED_HEAL, FLEECE_REGENERATION, FLEECE_RESERVE_RETURN, MAX_HEALTH_ADJUSTMENT, ADMINISTRATIVE_HEALTH_CHANGE }
    /**
     * One percent per reserve point, clamped to 0..0.5: a reserve of 30 gives 0.30, and 80 gives
     * 0.50.
     */
    public static double enhancement(double reserve){ return Math.min(0.50D, Math.max(0.0D, reserve) * 0.01D); }
    public static void normalWrite(LivingEntity entity, float requestedHealth){ float before=entity.m_21223_();
        // The requested health becomes a delta from current health, and WoundLedger is then given
        // the health from before the write.
        if(entity instanceof ServerPlayer p)apply(p, requestedHealth-p.m_21223_(), REGENERATING.get()?Source.FLEECE_REGENERATION:Source.NORMAL_HEAL);
        else SharedGuard.recover(entity,requestedHealth); WoundLedger.actualRecovery(entity,before); }
    public static boolean regenerating(){ return REGENERATING.get(); }
    private static final ThreadLocal<Boolean> REGENERATING=ThreadLocal.withInitial(()->false);
    public static void forced(ServerPlayer p,float amount){apply(p,amount,Source.FORCED_HEAL);}
    public static void apply(ServerPlayer p,float amount,Source source){
        if(!Float.isFinite(amount)||amount<=0||!p.m_6084_())return;boolean external=source==Source.NORMAL_HEAL||source==Source.FORCED_HEAL;FleeceInventory.Binding b=external?FleeceInventory.active(p):null;if((source==Source.NORMAL_HEAL||source==Source.FLEECE_REGENERATION)&&FleeceSystem.blocked(p))return;
        double before=p.m_21223_(),max=p.m_21233_(),reserve=b==null?0:b.reserve();
        // The multiplier is 1 plus one percent per reserve point, capped at 0.5, or at 1.0 once
        // TitanForgeLevel is above zero: a heal of 4 with reserve 30 gives 5.2, while reserve 80
        // gives 6.0 at level 0 and 7.2 above it.
        double effectiveAmount=b==null||FleeceSystem.blocked(p)||!ArtifactAbilityRegistry.allowed(p,b.stack(),"fleece.healing")?amount:amount*(1D+Math.min(TitanForgeLevel.level(b.stack())>0?1.0D:0.5D,Math.max(0,reserve)*0.01D));
        if(source==Source.FORCED_HEAL){HealingRequests.forced(p,effectiveAmount,"forced_heal");if(!p.m_6084_())return;}
        float desired=(float)Math.min(max,before+effectiveAmount);
        if(source==Source.FORCED_HEAL) SharedGuard.commit(p,desired); else p.m_21153_(desired);
        // Only the part beyond missing health counts: with health 18, maximum 20 and an effective
        // heal of 5.2, the surplus is 3.2.
        double surplus=Math.max(0,effectiveAmount-Math.max(0,max-before));
        // A reduction event firing inside the heal can reject the write. Do not mint reserve from
        // a requested but unrealized amount.
        if(b!=null&&surplus>0&&p.m_21223_()+1.0E-4D>=desired)b.reserve(reserve+surplus);
        if(source==Source.FORCED_HEAL)WoundLedger.actualRecovery(p,before);}

    /**
     * Heals one point while marking the heal as Fleece regeneration.
     */
    public static void regenerate(ServerPlayer p){boolean old=REGENERATING.get();REGENERATING.set(true);try{p.m_5634_(1f);}finally{if(old)REGENERATING.set(true);else REGENERATING.remove();}}
    private FleeceHealing(){}
}
