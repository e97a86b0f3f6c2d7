/*
 * Keeps the oath state in the player's persistent data: a Remaining countdown of up to 40, the
 * LastTick it changed, and Damage progress toward a threshold of one fifth of maximum health.
 * record is called for each resolved hit and trigger afterwards. tick counts down, and reconcile
 * mirrors the countdown as a MEDEAS_BROKEN_OATH effect whose removal is cancelled while time
 * remains.
 */
package dev.belnerix.fleece;

import dev.belnerix.ModEffects;
import dev.belnerix.combat.ExAfflictions;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.hebe.HebeEffectState;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="belnerix")
public final class FleeceOath {
    public static final String KEY="belnerix:medeas_oath";
    public static CompoundTag data(ServerPlayer p){CompoundTag root=p.getPersistentData();if(!root.m_128441_(KEY))root.m_128365_(KEY,new CompoundTag());return root.m_128469_(KEY);} 
    private static int ownRemaining(ServerPlayer p){return Math.max(0,Math.min(40,data(p).m_128451_("Remaining")));} 
    /**
     * Shared protection forces zero; otherwise the longer of the player's own countdown and the
     * affliction wins.
     */
    public static int remaining(ServerPlayer p){return ExProtectionRules.hasSharedProtection(p)?0:Math.max(ownRemaining(p),ExAfflictions.remaining(p,ModEffects.MEDEAS_BROKEN_OATH.get()));}
    /**
     * Progress counts only while the reserve at the hit reached maximum health. It is rescaled
     * when the maximum changed and wraps by modulo. With maximum 20 the threshold is 4, so
     * progress 2 plus 3 damage triggers and keeps 1, and 9 damage from 0 also triggers only once,
     * keeping 1.
     */
    public static boolean record(ServerPlayer p,FleeceInventory.Binding b,double reserveAtHit,float lifeDamage){CompoundTag d=data(p);double h=p.m_21233_();if(reserveAtHit+1.0E-6D<h){d.m_128347_("Damage",0.0D);return false;}if(lifeDamage<=0||!Float.isFinite(lifeDamage))return false;double oldMax=d.m_128459_("ThresholdMaximum"),progress=FleeceInventory.finite(d.m_128459_("Damage"));if(oldMax>0D&&Math.abs(oldMax-h)>1.0E-5D)progress*=h/oldMax;double t=.20D*h;progress+=lifeDamage;boolean trigger=progress+1.0E-6D>=t;if(trigger)progress%=t;d.m_128347_("Damage",b.reserve()+1.0E-6D>=h?progress:0.0D);d.m_128347_("ThresholdMaximum",h);return trigger;}
    /**
     * Sets rather than adds 40, and stamps LastTick so that tick does not count down again in the
     * same game tick.
     */
    public static void trigger(ServerPlayer p){CompoundTag d=data(p);d.m_128405_("Remaining",40);d.m_128356_("LastTick",p.f_8924_.m_129783_().m_46467_());reconcile(p);FleeceVisuals.oath(p);} 
    public static void tick(ServerPlayer p,FleeceInventory.Binding b){CompoundTag d=data(p);long now=p.f_8924_.m_129783_().m_46467_();int left=ownRemaining(p);if(left>0&&d.m_128454_("LastTick")!=now){d.m_128405_("Remaining",left-1);d.m_128356_("LastTick",now);}if(b==null||b.reserve()+1.0E-6D<p.m_21233_())d.m_128347_("Damage",0.0D);reconcile(p);if(b!=null){b.data().m_128405_("OathPreview",remaining(p));b.flush();}}
    /**
     * The effect is rebuilt only when its duration or amplifier has drifted, and it carries no
     * curative items.
     */
    public static void reconcile(ServerPlayer p){MobEffect type=ModEffects.MEDEAS_BROKEN_OATH.get();int left=remaining(p);MobEffectInstance current=OwnedEffectStorage.get(p,type);if(left<=0){if(current!=null)p.m_21195_(type);return;}if(current!=null&&current.m_19557_()==left&&current.m_19564_()==0)return;MobEffectInstance mirror=new MobEffectInstance(type,left,0,false,false,true);((HebeEffectState)mirror).hebe$mark();((HebeEffectState)mirror).hebe$fixLevel();mirror.setCurativeItems(List.of());OwnedEffectStorage.replace(p,mirror,false);} 
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void remove(MobEffectEvent.Remove e){if(e.getEffect()==ModEffects.MEDEAS_BROKEN_OATH.get()&&e.getEntity() instanceof ServerPlayer p&&remaining(p)>0)e.setCanceled(true);} 
    private FleeceOath(){}
}
