/*
 * Maps the Fleece reserve to a level from 0 to 5. Each tick it shows a FLEECE_REFUGE effect at
 * amplifier level minus one and heals one point through FleeceHealing.regenerate, on a period set
 * by the level. The vanilla hooks let a Fleece level override vanilla regeneration only when the
 * Fleece level is strictly higher.
 */
package dev.belnerix.fleece;

import dev.belnerix.ModEffects;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.hebe.HebeEffectState;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class FleeceRegeneration {
    /**
     * Counts fifths of maximum health, floored with a small epsilon: a reserve of 12 out of 20
     * gives 3, and 40 out of 20 caps at 5.
     */
    public static int level(double reserve,double max){return max>0?Math.min(5,Math.max(0,(int)Math.floor((reserve/max)*5.0D+1.0E-7D))):0;}
    public static int level(ServerPlayer p){FleeceInventory.Binding b=FleeceInventory.active(p);return b!=null&&ArtifactAbilityRegistry.allowed(p,b.stack(),"fleece.regeneration")?level(b.reserve(),p.m_21233_()):0;}
    /** A higher Fleece level is the sole regeneration; weaker vanilla pulses are dismissed. */
    public static boolean replacesVanilla(ServerPlayer p,int amplifier){return level(p)>amplifier+1;}
    /** At full health the pulse is taken as a Fleece heal; otherwise vanilla is replaced only by a stronger Fleece level. */
    public static boolean handleVanillaPulse(ServerPlayer p,int amplifier){FleeceInventory.Binding binding=FleeceInventory.active(p);if(binding==null||!ArtifactAbilityRegistry.allowed(p,binding.stack(),"fleece.regeneration"))return false;if(p.m_6084_()&&p.m_21223_()>=p.m_21233_()){p.m_5634_(1f);return true;}return level(binding.reserve(),p.m_21233_())>amplifier+1;}
    public static void tick(ServerPlayer p,FleeceInventory.Binding b){
        int L=b==null||!ArtifactAbilityRegistry.allowed(p,b.stack(),"fleece.regeneration")?0:level(b.reserve(),p.m_21233_());MobEffect type=ModEffects.FLEECE_REFUGE.get();MobEffectInstance current=OwnedEffectStorage.get(p,type);
        if(L==0){if(current!=null)p.m_21195_(type);return;}
        if(current==null||current.m_19564_()!=L-1){MobEffectInstance display=new MobEffectInstance(type,-1,L-1,false,false,true);((HebeEffectState)display).hebe$mark();((HebeEffectState)display).hebe$fixLevel();display.setCurativeItems(List.of());OwnedEffectStorage.replace(p,display,false);}
        // The period halves with each level, giving 50, 25, 12, 6 and 3 ticks. The heal waits
        // while a vanilla regeneration at least as strong is running, while the oath blocks, or
        // while health is full.
        int period=Math.max(1,50>>(L-1));int clock=b.data().m_128451_("RegenerationClock")+1;b.data().m_128405_("RegenerationClock",clock%period);MobEffectInstance external=p.m_21124_(MobEffects.f_19605_);if(clock%period==0&&(external==null||external.m_19564_()+1<L)&&!FleeceSystem.blocked(p)&&p.m_21223_()<p.m_21233_())FleeceHealing.regenerate(p);b.flush();}
    private FleeceRegeneration(){}
}
