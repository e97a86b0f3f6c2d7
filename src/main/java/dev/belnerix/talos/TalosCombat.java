/*
 * Runs Talos's combat state machine, with all timers taken from the level's game time. `tick`
 * drives it in a fixed order: expand heat waves, queue crossed health thresholds, end timed
 * states, resolve the slam, advance the eye beam, charge heat, and only then pick a target and
 * move in `COMBAT`. Incoming hits from `accepted` add core damage until a weakened window opens.
 * Each health threshold queues one heat pulse that charges and then releases an expanding wave.
 * Every state change goes through `change`, which restarts `age`. `save` and `load` persist this
 * state to a tag.
 */
package dev.belnerix.talos;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.fortress.FortressData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TalosCombat {
    public enum Action {DORMANT,AWAKENING,COMBAT,SLAM,EYE_BEAM,WEAKENED,GROUP_RETRIBUTION,DYING,DEAD}
    /**
     * `actionStart` is the game time of the last change. `weakUntil` is when the weakened window
     * ends. `nextSlam` is the earliest time a slam may start. `coreDamage` builds up until it
     * passes 80.
     */
    public final TalosEntity owner; public final TalosEyeBeam eyeBeam; public Action action=Action.COMBAT; public long actionStart,weakUntil,nextSlam; public float coreDamage; public boolean weakOriginLow,enabled=true;
    /**
     * Bits 0 to 3 stand for the 80/60/40/20 % thresholds. `heatCurrent` is -1 when nothing is
     * charging.
     */
    public int heatSeenMask,heatCanceledMask,heatReleasedMask,heatCurrent=-1,heatRemaining,heatCooldown;
    /**
     * `slamHit` holds the targets struck in the current slam, so each is hit at most once.
     */
    public final ArrayDeque<Integer> heatQueue=new ArrayDeque<>(); private long nextPath; private final Set<UUID> slamHit=new HashSet<>();
    public long slamReleases,slamHits,heatReleases,heatHits,weakenEntries; private final List<Wave> waves=new ArrayList<>();
    /**
     * A wave's centre is fixed at release. `age` counts its ticks, and `hit` makes each entity
     * take the wave once.
     */
    private static final class Wave{Vec3 center;int age;final Set<UUID>hit=new HashSet<>();Wave(Vec3 c){center=c;}}
    public TalosCombat(TalosEntity e){owner=e;eyeBeam=new TalosEyeBeam(e);}
    public long age(){return Math.max(0,owner.m_9236_().m_46467_()-actionStart);}
    public boolean weakened(){return owner.m_9236_().m_46467_()<weakUntil;}
    /**
     * `&&` binds first, so the 40-tick limit only applies to group retribution; dormant and
     * awakening stay protected for their whole length.
     */
    public boolean protectedNow(){return action==Action.DORMANT||action==Action.AWAKENING||action==Action.GROUP_RETRIBUTION&&age()<40;}
    public boolean locked(){return action!=Action.COMBAT;}
    public void change(Action next){if(action==Action.EYE_BEAM&&next!=Action.EYE_BEAM)eyeBeam.cancel();action=next;actionStart=owner.m_9236_().m_46467_();owner.halt();owner.publish();}
    public boolean legal(LivingEntity e){return!(e instanceof TalosEntity)&&e!=null&&FortressData.allowed(owner,e)&&BossCore.legal(owner,e);}
    /**
     * Example: core hits of 30, 30 and 25 reach 85, which is over 80, so `weaken` runs and resets
     * the total to 0. Core damage only counts while not weakened, alive and unprotected.
     */
    public void accepted(TalosDefense.Hit h){if(h.source.m_7639_() instanceof LivingEntity a&&legal(a))BossCore.of(owner).threat(a,h.loss,"damage");observeHeat();if(h.core&&!weakened()&&owner.m_6084_()&&!protectedNow()){coreDamage+=h.raw;if(coreDamage>80)weaken();}owner.publish();}
    /**
     * Threshold i fires at health ≤ max·(4-i)/5. With max 500 and health 290, bits 0 (400) and 1
     * (300) are both queued in one call. Each bit is set once, so each threshold queues at most
     * once.
     */
    public void observeHeat(){if(!owner.m_6084_())return;for(int i=0;i<4;i++)if(owner.m_21223_()<=owner.m_21233_()*(4-i)/5f&&(heatSeenMask&(1<<i))==0){heatSeenMask|=1<<i;heatQueue.addLast(i);}}
    /**
     * `weakOriginLow` marks a weakening that interrupts a slam after its windup. A pulse that is
     * still charging is lost and recorded in the canceled mask.
     */
    public void weaken(){if(weakened()||!owner.m_6084_()||protectedNow())return;weakOriginLow=action==Action.SLAM&&age()>=TalosPacing.SLAM_WINDUP;weakUntil=owner.m_9236_().m_46467_()+100;weakenEntries++;coreDamage=0;if(heatCurrent>=0){heatCanceledMask|=1<<heatCurrent;heatCurrent=-1;heatRemaining=0;TalosNetwork.cue(owner,2,owner.m_20182_(),Vec3.f_82478_);}change(Action.WEAKENED);owner.m_5496_(SoundEvents.f_12008_,2f,.55f);}
    /**
     * nextInt(21) adds 0 to 20, so the slam cooldown is 75 to 95 base ticks, scaled by
     * `TalosPacing.ticks`.
     */
    public void startSlam(){if(action!=Action.COMBAT||!owner.m_6084_()||!TalosEncounters.canSlam(owner))return;change(Action.SLAM);slamHit.clear();nextSlam=owner.m_9236_().m_46467_()+TalosPacing.ticks(75+owner.m_217043_().m_188503_(21));owner.m_5496_(SoundEvents.f_12009_,1.7f,.5f);}
    /**
     * The strike centre is the midpoint of the two hands. Each candidate is rotated into Talos's
     * yaw frame and kept within ±1.75 sideways and ±1.05 forward, plus half its width. It must
     * overlap the band from Talos's feet to 1.8 above them, with no block between it and the point
     * 0.35 above the centre.
     */
    private void impact(){if(age()==TalosPacing.SLAM_CONTACT){slamReleases++;Vec3 p=TalosRig.point(owner,"hand_left").m_82549_(TalosRig.point(owner,"hand_right")).m_82490_(.5);TalosNetwork.cue(owner,0,new Vec3(p.f_82479_,owner.m_20186_()+.1,p.f_82481_),Vec3.f_82478_);owner.m_5496_(SoundEvents.f_11668_,2.8f,.5f);}Vec3 center=TalosRig.point(owner,"hand_left").m_82549_(TalosRig.point(owner,"hand_right")).m_82490_(.5);for(LivingEntity t:owner.m_9236_().m_6443_(LivingEntity.class,new AABB(center,center).m_82377_(2.7,1.6,2.7),this::legal)){if(slamHit.contains(t.m_20148_()))continue;Vec3 local=t.m_20191_().m_82399_().m_82546_(center).m_82524_((float)Math.toRadians(owner.m_146908_()));if(Math.abs(local.f_82479_)>1.75+t.m_20205_()*.5||Math.abs(local.f_82481_)>1.05+t.m_20205_()*.5||t.m_20186_()>owner.m_20186_()+1.8||t.m_20191_().f_82292_<owner.m_20186_())continue;if(owner.m_9236_().m_45547_(new ClipContext(center.m_82520_(0,.35,0),t.m_20191_().m_82399_(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)).m_6662_()!=HitResult.Type.MISS)continue;slamHit.add(t.m_20148_());if(TalosDamage.strike(owner,t,TalosDamage.Kind.SLAM).effective())slamHits++;}}
    /**
     * The radius grows one block per tick: age 1 gives r = 1 and age 12 gives r = 12, after which
     * the wave is removed. The distance is horizontal, with a ±4 vertical box, and the line of
     * sight is taken from 1 block above the centre.
     */
    private void tickWaves(){Iterator<Wave> it=waves.iterator();while(it.hasNext()){var w=it.next();double r=12*Math.min(1,++w.age/12.0);for(LivingEntity t:owner.m_9236_().m_6443_(LivingEntity.class,new AABB(w.center,w.center).m_82377_(r,4,r),this::legal))if(!w.hit.contains(t.m_20148_())&&t.m_20182_().m_82546_(w.center).m_165925_()<=r*r&&owner.m_9236_().m_45547_(new ClipContext(w.center.m_82520_(0,1,0),t.m_20191_().m_82399_(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)).m_6662_()==HitResult.Type.MISS){w.hit.add(t.m_20148_());if(TalosDamage.strike(owner,t,TalosDamage.Kind.HEAT).effective())heatHits++;}if(w.age>=12)it.remove();}}
    /**
     * Charging is paused outside `COMBAT` and `SLAM`. The start call already decrements 40 to 39,
     * so release comes on the 40th call. A 20-tick cooldown then holds back the next queued
     * threshold.
     */
    private void tickHeat(){if(action!=Action.COMBAT&&action!=Action.SLAM)return;if(heatCooldown>0){heatCooldown--;return;}if(heatCurrent<0&&!heatQueue.isEmpty()){heatCurrent=heatQueue.removeFirst();heatRemaining=40;TalosNetwork.cue(owner,1,owner.m_20182_(),Vec3.f_82478_);owner.publish();}if(heatCurrent>=0&&--heatRemaining<=0){heatReleasedMask|=1<<heatCurrent;heatCurrent=-1;heatCooldown=20;heatReleases++;Vec3 pos=owner.m_20182_();waves.add(new Wave(pos));TalosNetwork.cue(owner,3,pos,Vec3.f_82478_);owner.m_5496_(SoundEvents.f_11874_,2f,.55f);owner.publish();}}
    /**
     * Waves and thresholds update before the dead/locked checks on targeting, so waves finish even
     * during slams or weakness. A slam needs horizontal range, vertical overlap, line of sight, an
     * expired cooldown and a facing within 25°. Otherwise the route to a flank point is refreshed
     * at most every 20 ticks beyond approach range.
     */
    public void tick(){if(!owner.m_6084_())return;tickWaves();observeHeat();if(action==Action.WEAKENED&&owner.m_9236_().m_46467_()>=weakUntil){weakUntil=0;coreDamage=0;change(Action.COMBAT);nextSlam=owner.m_9236_().m_46467_()+TalosPacing.ticks(30);}if(action==Action.AWAKENING&&age()>=60)change(Action.COMBAT);if(action==Action.SLAM){if(age()==TalosPacing.SLAM_CONTACT)impact();if(age()>=TalosPacing.SLAM_END){eyeBeam.slamFinished(!slamHit.isEmpty());change(Action.COMBAT);}}if(action==Action.EYE_BEAM)eyeBeam.tick();tickHeat();if(!enabled||action!=Action.COMBAT)return;LivingEntity target=BossCore.target(owner);if(target==null){eyeBeam.forget();owner.m_21573_().m_26573_();return;}if(eyeBeam.consider(target))return;double d=owner.m_20182_().m_82546_(target.m_20182_()).m_165924_();owner.face(target.m_20182_(),2.6f);if(d<=TalosPacing.SLAM_START_RANGE&&target.m_20186_()<=owner.m_20186_()+1.8&&target.m_20191_().f_82292_>=owner.m_20186_()&&owner.m_142582_(target)&&owner.m_9236_().m_46467_()>=nextSlam&&Math.abs(Mth.m_14177_(owner.angleTo(target.m_20182_())-owner.m_146908_()))<25){startSlam();return;}if(d>TalosPacing.APPROACH_RANGE&&owner.m_9236_().m_46467_()>=nextPath){nextPath=owner.m_9236_().m_46467_()+20;Vec3 goal=TalosEncounters.flank(owner,target);owner.m_21573_().m_26519_(goal.f_82479_,goal.f_82480_,goal.f_82481_,.65);}}
    /**
     * The weakened window began at `weakUntil` - 100. Its first 12 ticks play the entry animation
     * and its last 20 the exit.
     */
    public String animation(){return switch(action){case DORMANT->owner.getPersistentData().m_128441_("TalosFortressCenter")?"fortress_dormant":"idle";case AWAKENING->owner.getPersistentData().m_128441_("TalosFortressCenter")?"fortress_awakening":"awakening";case SLAM->age()<TalosPacing.SLAM_WINDUP?"slam_windup":age()<TalosPacing.SLAM_RECOVERY?"slam_impact":"slam_recovery";case EYE_BEAM->"idle";case WEAKENED->owner.m_9236_().m_46467_()-(weakUntil-100)<12?weakOriginLow?"weaken_enter_low":"weaken_enter":weakUntil-owner.m_9236_().m_46467_()>20?"weaken_loop":"weaken_exit";case GROUP_RETRIBUTION->age()<40?"revenge_charge":"revenge_fire";case DYING,DEAD->"death";default->owner.moving()?"walk":"idle";};}
    public CompoundTag save(){var t=new CompoundTag();t.m_128379_("WeakOriginLow",weakOriginLow);t.m_128359_("Action",action.name());t.m_128356_("ActionStart",actionStart);t.m_128356_("WeakUntil",weakUntil);t.m_128356_("NextSlam",nextSlam);t.m_128350_("CoreDamage",coreDamage);t.m_128379_("Enabled",enabled);t.m_128405_("HeatSeen",heatSeenMask);t.m_128405_("HeatReleased",heatReleasedMask);t.m_128405_("HeatCanceled",heatCanceledMask);t.m_128405_("HeatCurrent",heatCurrent);t.m_128405_("HeatRemaining",heatRemaining);t.m_128405_("HeatCooldown",heatCooldown);t.m_128385_("HeatQueue",heatQueue.stream().mapToInt(Integer::intValue).toArray());eyeBeam.save(t);return t;}
    /**
     * A name that matches no action falls back to `COMBAT`. Values are clamped, masks keep 4 bits,
     * and invalid or repeated queue entries are dropped. A saved slam is never resumed: it becomes
     * `WEAKENED` if that window is still open, otherwise `COMBAT`, with the next slam 30 base
     * ticks away.
     */
    public void load(CompoundTag t){try{action=Action.valueOf(t.m_128461_("Action"));}catch(IllegalArgumentException e){action=Action.COMBAT;}weakOriginLow=t.m_128471_("WeakOriginLow");actionStart=t.m_128454_("ActionStart");weakUntil=t.m_128454_("WeakUntil");nextSlam=t.m_128454_("NextSlam");coreDamage=Math.max(0,Math.min(80,t.m_128457_("CoreDamage")));enabled=!t.m_128441_("Enabled")||t.m_128471_("Enabled");heatSeenMask=t.m_128451_("HeatSeen")&15;heatReleasedMask=t.m_128451_("HeatReleased")&15;heatCanceledMask=t.m_128451_("HeatCanceled")&15;heatCurrent=t.m_128441_("HeatCurrent")?t.m_128451_("HeatCurrent"):-1;heatRemaining=Math.max(0,Math.min(40,t.m_128451_("HeatRemaining")));heatCooldown=Math.max(0,t.m_128451_("HeatCooldown"));heatQueue.clear();for(int h:t.m_128465_("HeatQueue"))if(h>=0&&h<4&&!heatQueue.contains(h))heatQueue.add(h);if(action==Action.SLAM){action=weakened()?Action.WEAKENED:Action.COMBAT;nextSlam=owner.m_9236_().m_46467_()+TalosPacing.ticks(30);}eyeBeam.load(t);}
}
