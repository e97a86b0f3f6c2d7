/*
 * Freezes server mobs for a number of level-time ticks, pinning them in place and suppressing
 * attacks and new projectiles they would start. freeze records a Hold in ACTIVE; hold must be
 * invoked each tick for a frozen mob to keep it still; the START-phase server tick expires holds
 * and restores the saved velocity. Orion entities that were not shifting are paused and later
 * resumed.
 */
package dev.belnerix.orpheus;

import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionDamageSource;
import dev.belnerix.orion.OrionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class RequiemControl {
    // Set while a frozen fighter's already-launched projectiles are ticked, so their hits are not cancelled
    private static final ThreadLocal<Boolean> releasedAttack = ThreadLocal.withInitial(() -> false);
    public record Hold(Mob entity, long until, Vec3 position, Vec3 velocity, boolean pausedOrion) {}
    private static final Map<UUID,Hold> ACTIVE = new HashMap<>();
    /**
     * Returns false when the level's f_46443_ flag is set, so client-side copies are never treated
     * as frozen.
     */
    public static boolean frozen(Entity e){return !e.m_9236_().f_46443_ && e instanceof Mob m && m.m_6084_() && ACTIVE.containsKey(e.m_20148_());}
    public static void freeze(Mob m, int ticks){
        if(m.m_9236_() instanceof ServerLevel l){
            long until=l.m_46467_()+ticks;
            Hold old=ACTIVE.get(m.m_20148_());
            // Re-freezing keeps the later end, for example old 1000 and new 980 stays 1000, and
            // keeps the first saved position, velocity and flag so the zeroed velocity is not
            // captured.
            if(old!=null){ACTIVE.put(m.m_20148_(),new Hold(m,Math.max(old.until,until),old.position,old.velocity,old.pausedOrion));OrpheusNetwork.near(l,"freeze",ticks,m.m_20182_(),m.m_19879_());return;}
            boolean own=m instanceof OrionEntity orion&&!orion.combat.mobility.shifting();
            ACTIVE.put(m.m_20148_(),new Hold(m,until,m.m_20182_(),m.m_20184_(),own));m.m_21573_().m_26573_();m.m_20256_(Vec3.f_82478_);if(own&&m instanceof OrionEntity orion) orion.combat.pauseForShift();OrpheusNetwork.near(l,"freeze",ticks,m.m_20182_(),m.m_19879_());
        }
    }
    public static void hold(Entity e){
        // Re-pins position and copies current coordinates and rotation into the f_19854_..f_19860_
        // fields; the flag is removed in finally so a throwing projectile tick cannot leave later
        // attacks uncancelled.
        if(e instanceof Mob m){Hold h=ACTIVE.get(e.m_20148_());if(h==null)return;m.m_20256_(Vec3.f_82478_);m.m_146884_(h.position);m.f_19854_=m.m_20185_();m.f_19855_=m.m_20186_();m.f_19856_=m.m_20189_();m.f_19859_=m.m_146908_();m.f_19860_=m.m_146909_();if(m.f_19802_>0)m.f_19802_--;if(m.f_20916_>0)m.f_20916_--;if(m instanceof KyknosFighter k){releasedAttack.set(true);try{k.slash.tickProjectiles();}finally{releasedAttack.remove();}k.rage.pauseClock(1);}}
    }
    /**
     * Velocity and Orion resume are restored only if the mob is still present and alive.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e){if(e.phase!=TickEvent.Phase.START)return;ACTIVE.entrySet().removeIf(entry->{Hold h=entry.getValue();Mob m=h.entity;if(m.m_213877_()||!m.m_6084_()||m.m_9236_().m_46467_()>=h.until){if(!m.m_213877_()&&m.m_6084_()){m.m_20256_(h.velocity);if(h.pausedOrion&&m instanceof OrionEntity o)o.combat.resumeFromShift();}return true;}return false;});}
    /**
     * Highest priority so the cancel is seen before other handlers; Orion damage and released
     * projectile hits are exempt.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void attack(LivingAttackEvent e){DamageSource source=e.getSource();if(!releasedAttack.get()&&!(source instanceof OrionDamageSource)&&source.m_7640_() instanceof Mob m&&frozen(m))e.setCanceled(true);}
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void newProjectile(EntityJoinLevelEvent e){if(e.getLevel().f_46443_)return;if(e.getEntity() instanceof Projectile p&&p.m_19749_() instanceof Mob m&&frozen(m))e.setCanceled(true);}
    @SubscribeEvent public static void stop(ServerStoppedEvent e){ACTIVE.clear();}
    private RequiemControl(){}
}
