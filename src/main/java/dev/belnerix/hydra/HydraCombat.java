/*
 * Runs one hydra's server-side combat. Each `tick` call decides between head strikes (bite or
 * venom) and tail sweeps, moves every accepted strike through its aim, contact and expiry windows,
 * and advances venom shots and the ground clouds they leave. Every step checks a projectile epoch
 * through `current`; `clearProjectiles` (also reached from `cancel`) increments it, so a loop that
 * saved the old value stops partway. HydraNetwork cues report each shot and cloud start, flight,
 * impact and end to clients. `write` packs the active heads and the tail slot into a tag, and the
 * public counters tally outcomes as they happen.
 */
package dev.belnerix.hydra;

import dev.belnerix.combat.GuardianStealth;
import dev.belnerix.kyknoscombat.BladeCollision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Owns every combat decision for one Hydra and returns to a quiet, publishable state after each fight. */
public final class HydraCombat {
    /**
     * Strike kind codes; `request` refuses any other value.
     */
    public static final int BITE=1, VENOM=2;
    /** One accepted head strike; its model-space aim is refreshed while the strike is young. */
    public static final class Strike {
        /** {@code serial} is a server-assigned counter identifying this strike, since several heads may be in flight at once. */
        public final int chain, kind, serial; public final long start; public final UUID target; public final Vector3f aim; public boolean claimed, fired;
        /**
         * `tick` overwrites `aim` in place with `set` during the aim window, so the vector passed
         * in becomes owned by this strike.
         */
        Strike(int c,int k,int serial,long s,UUID t,Vector3f a){chain=c;kind=k;this.serial=serial;start=s;target=t;aim=a;}
    }
    /** A live projectile with position and velocity in world space. */
    public static final class Shot { public final long id; public Vec3 position; public final Vec3 velocity; public int age;
        /**
         * `tickShots` replaces `position` each step and increments `age`; the shot is dropped once
         * age passes 60.
         */
        Shot(long id,Vec3 p,Vec3 v){this.id=id;this.position=p;velocity=v;} }
    /**
     * `pose` is shared scratch state for bite, fire and tail: each caller updates it to a tick
     * before reading mouth or tail points, so a read is only meaningful right after its own
     * update. `attacks` never exceeds two entries because `request` caps it.
     */
    private final HydraEntity owner; private final HydraPose pose=new HydraPose(); private final List<Strike> attacks=new ArrayList<>(); private final List<Shot> shots=new ArrayList<>();
    /** One poisoned ground area; its lifetime and cadence are decided here. */
    public static final class Cloud { public final long id,born; public final Vec3 position; Cloud(long id,long born,Vec3 p){this.id=id;this.born=born;position=p;} }
    /**
     * `venomVictims` maps an entity UUID to the tick until which poison is not reapplied to it.
     * `failedBites` counts unclaimed bites and is reset by a landed bite, a repel or a venom
     * launched from `tick`.
     */
    private final List<Cloud> clouds=new ArrayList<>(); private long projectileEpoch; private boolean clearingProjectiles; private final Map<UUID,Long> venomVictims=new HashMap<>(); private long repelReady; private boolean repel; private int failedBites; public int repels,cloudHits,conversions;
    /**
     * Returns a copy so callers cannot add or drop clouds.
     */
    public List<Cloud> clouds(){ return List.copyOf(clouds); }
    /**
     * `ready` is indexed by head chain 0..6 and holds the tick when that head may strike again.
     * `tailStart` is -1 when the tail slot is free. `nextShot` numbers both shots and clouds, and
     * `nextChain` is shared by the venom and bite head choices.
     */
    private final long[] ready=new long[7]; private long nextAttack,venomReady,tailReady,tailStart=-1,nextShot; private int serial,nextChain,rearTicks; private int tailSide=1; private final Set<UUID> tailVictims=new HashSet<>();
    /**
     * `state` takes IDLE, ALERT, APPROACH, BITE, VENOM, TAIL or REPEL.
     */
    public String state="IDLE"; public int bites,venoms,tails,biteHits,tailHits,venomHits,misses,cancelled,hurts,maxConcurrent;
    public HydraCombat(HydraEntity o){owner=o;}
    /**
     * Every target and damage query filters through this: null, players for which `m_7500_` holds,
     * and entities hidden by GuardianStealth are rejected along with the entity checks.
     */
    public static boolean valid(LivingEntity e){return e!=null&&e.m_6084_()&&!e.m_213877_()&&!e.m_5833_()&&!(e instanceof Player p&&p.m_7500_())&&!GuardianStealth.hidden(e);}
    /**
     * `tailStart>0` treats tick 0 as no tail, so this relies on game time being positive.
     */
    public boolean busy(){return !attacks.isEmpty()||tailStart>0;}
    /**
     * `now` is ignored; the result is exactly `busy()`.
     */
    public boolean locked(long now){return busy();}
    /** Copy of the active strikes in acceptance order. */
    public List<Strike> attacks(){return List.copyOf(attacks);}
    /** Copies of projectiles in flight; changing these records cannot move the authoritative shot. */
    public List<Shot> shots(){return List.copyOf(shots);}
    /**
     * Only heads (chain, kind, serial, start, aim) and the tail slot are written; target,
     * claimed/fired flags, shots and clouds are not.
     */
    public CompoundTag write(){ CompoundTag t=new CompoundTag(); ListTag list=new ListTag(); for(Strike a:attacks){CompoundTag c=new CompoundTag();
        c.m_128405_("chain",a.chain); c.m_128405_("kind",a.kind); c.m_128405_("serial",a.serial); c.m_128356_("start",a.start); c.m_128350_("x",a.aim.x); c.m_128350_("y",a.aim.y); c.m_128350_("z",a.aim.z); list.add(c);}
        t.m_128365_("heads",list); t.m_128356_("tailStart",tailStart); t.m_128405_("tailSide",tailSide); t.m_128379_("repel",repel); return t; }
    /**
     * Clearing projectiles here also increments the epoch, so a `tick` that called into this stops
     * its remaining loops.
     */
    public void cancel(){cancelled+=attacks.size();attacks.clear();tailStart=-1;repel=false;rearTicks=0;state="IDLE";clearProjectiles();}
    /** Remove every authoritative projectile, venom cloud and bookkeeping record from this owner. */
    public void clearProjectiles(){
        // Re-entrant calls are ignored; bumping the epoch stops any work that captured the previous one.
        if(clearingProjectiles)return;
        clearingProjectiles=true;
        projectileEpoch++;
        // Snapshots are taken before clearing so a cancel or end cue can still be sent for each
        // removed shot and cloud.
        List<Shot> removedShots=List.copyOf(shots);
        List<Cloud> removedClouds=List.copyOf(clouds);
        shots.clear();
        clouds.clear();
        venomVictims.clear();
        try{
            // The `finally` resets the flag even if a cue throws; otherwise `current` would stay
            // false and all combat would halt.
            if(owner.m_9236_() instanceof ServerLevel){
                for(Shot shot:removedShots)HydraNetwork.cue(owner,HydraNetwork.CANCEL,shot.position,shot.velocity,shot.id);
                for(Cloud cloud:removedClouds)HydraNetwork.cue(owner,HydraNetwork.CLOUD_END,cloud.position,Vec3.f_82478_,cloud.id);
            }
        }finally{
            clearingProjectiles=false;
        }
    }
    /**
     * Enabled by the system property `hydra.combat.trace`; chain and serial print as -1 when no
     * strike is given.
     */
    private void trace(String what,Strike a,Object detail){ if(Boolean.getBoolean("hydra.combat.trace")) System.out.println("HYDRA_COMBAT "+what+" owner="+owner.m_19879_()+" chain="+(a==null?-1:a.chain)+" serial="+(a==null?-1:a.serial)+" tick="+owner.m_9236_().m_46467_()+" "+detail); }

    /**
     * Gate: epoch current, target valid, chain in 0..6, fewer than two strikes, no tail, that head
     * cooled down and not already striking; venom also needs `venomReady`, and a bite is refused
     * while a venom is pending.
     */
    public boolean request(int kind,int chain,LivingEntity target,long now){ if(!current(projectileEpoch)||!valid(target)||chain<0||chain>6||attacks.size()>=2||tailStart>0||ready[chain]>now||attacks.stream().anyMatch(a->a.chain==chain))return false; if(kind!=BITE&&kind!=VENOM)return false; if(kind==VENOM&&now<venomReady)return false; if(kind==BITE&&attacks.stream().anyMatch(a->a.kind==VENOM))return false;
        // Once venom is ready, a bite request is occasionally turned into venom, dropping the pending strikes.
        if(kind==BITE&&now>=venomReady&&owner.m_217043_().m_188501_()<.10F){cancelled+=attacks.size();attacks.clear();kind=VENOM;conversions++;}
        // A venom must strike alone: a converted venom always passes because the list was just
        // cleared, but a direct venom request with a bite pending is refused.
        if((kind==VENOM&&!attacks.isEmpty())||(kind==BITE&&attacks.stream().anyMatch(a->a.kind==VENOM)))return false;
        // Aim is the target box centre converted to model space from the owner's position and yaw.
        Vector3f a=HydraRig.toModel(target.m_20191_().m_82399_(),owner.m_20182_(),owner.m_146908_());
        // Cooldowns: a bite locks its head 38 ticks; a venom locks its head 100 ticks and all
        // venom 100 ticks. A bite on chain 3 at tick 200 frees chain 3 at 238.
        Strike s=new Strike(chain,kind,++serial,now,target.m_20148_(),a); attacks.add(s); ready[chain]=now+(kind==BITE?38:100); if(kind==BITE)bites++;else{venoms++;venomReady=now+100;} owner.m_21573_().m_26573_();
        // `maxConcurrent` records the peak strike count, at most 2.
        maxConcurrent=Math.max(maxConcurrent,attacks.size()); owner.publish(); trace("start",s,kind); owner.m_5496_(kind==BITE?SoundEvents.f_12361_:SoundEvents.f_11772_,.85f,.65f); return true; }
    public boolean requestTail(LivingEntity target,long now){ if(!current(projectileEpoch)||busy()||now<tailReady||!valid(target))return false;
        // A tail request occasionally opens with venom instead.
        if(now>=venomReady&&owner.m_217043_().m_188501_()<.10F&&request(VENOM,5,target,now)){conversions++;return true;}
        // `tailSide` is -1 when the target offset, rotated by the owner's yaw, has x ≥ 0, else 1.
        // Clearing `tailVictims` lets each entity be struck once per sweep; the next tail waits 95
        // ticks.
        repel=false; tailStart=now; tailSide=target.m_20182_().m_82546_(owner.m_20182_()).m_82524_((float)Math.toRadians(owner.m_146908_())).f_82479_>=0?-1:1; tailReady=now+95; tailVictims.clear(); tails++; owner.m_21573_().m_26573_(); owner.publish(); owner.m_5496_(SoundEvents.f_12361_,1f,.6f); return true; }
    /**
     * Emergency close-range defense. It takes priority over pending strikes, uses the single tail slot,
     * and is written to the snapshot as {@code repel}.
     */
    public boolean requestRepel(LivingEntity target,long now){
        // Pending head strikes do not block a repel; only an occupied tail slot or the 60-tick
        // cooldown does.
        if(!current(projectileEpoch)||!valid(target)||now<repelReady||tailStart>0)return false;
        cancelled+=attacks.size(); attacks.clear(); repel=true; tailStart=now; repelReady=now+60;
        tailSide=target.m_20182_().m_82546_(owner.m_20182_()).m_82524_((float)Math.toRadians(owner.m_146908_())).f_82479_>=0?-1:1;
        // `nextAttack` is pushed 28 ticks, the repel sweep length used in `tick`, so no head
        // strike starts during it.
        tailVictims.clear(); failedBites=0; repels++; tails++; nextAttack=now+28;
        owner.m_21573_().m_26573_(); owner.publish(); owner.m_5496_(SoundEvents.f_12363_,1f,.8f); return true;
    }
    /**
     * Order per tick: clouds, target check, rear tracking and repel, strike timelines, tail, a new
     * attack, then shots; each stage returns early if the epoch changed.
     */
    public void tick(LivingEntity target,long now){long epoch=projectileEpoch;if(!current(epoch))return;
        // Venom clouds tick regardless of whether the current target is still valid.
        tickClouds(now); if(!current(epoch))return;
        // With no valid target, strikes and the tail are dropped but shots already in flight keep
        // moving.
        if(!valid(target)){if(busy()){cancelled+=attacks.size();attacks.clear();tailStart=-1;repel=false;state="IDLE";}tickShots();owner.publish();return;}
        // `side` is the bearing to the target relative to facing, in degrees; ±180 is directly
        // behind.
        state="ALERT"; double d=owner.m_20182_().m_82546_(target.m_20182_()).m_165924_(); float side=Mth.m_14177_(owner.angleTo(target.m_20182_())-owner.m_146908_());
        // Grows by 1 per tick while the target is behind (over 100°) within 9, and decays by 2
        // otherwise.
        if(Math.abs(side)>100&&d<9)rearTicks++;else rearTicks=Math.max(0,rearTicks-2);
        // Close, difficult contact triggers a cooldown-gated repel.
        if(d<=7.5&&(Math.abs(side)>=65||failedBites>=2)&&now>=repelReady)requestRepel(target,now);
        // Iterate over a snapshot because a strike may be removed while it is being processed.
        boolean changed=false; for(Strike a:List.copyOf(attacks)){ if(!current(epoch))return; if(!attacks.contains(a))continue; int age=(int)(now-a.start); LivingEntity locked=owner.m_9236_() instanceof ServerLevel sl&&sl.m_8791_(a.target) instanceof LivingEntity le?le:null; if(!valid(locked)||locked!=target){trace("cancel",a,"target invalid/changed");attacks.remove(a);cancelled++;changed=true;continue;}
            // Aim follows the target for ticks 0–8 of a bite and 0–12 of a venom, then freezes.
            if(age<=(a.kind==BITE?8:12)){a.aim.set(HydraRig.toModel(locked.m_20191_().m_82399_(),owner.m_20182_(),owner.m_146908_()));changed=true;}
            // Bite timeline: contact tried on ticks 12–17 until claimed, removal at 28; an
            // unclaimed bite counts as a miss. Started at 100, it can hit on 112–117 and ends at
            // 128. A venom fires once at 24 and ends at 42.
            if(a.kind==BITE){state="BITE";if(age>=12&&age<=17&&!a.claimed)bite(a,locked,now); if(!current(epoch))return;if(age>=28){if(!a.claimed){misses++;failedBites++;}attacks.remove(a);changed=true;}}
            else{state="VENOM"; if(age>=24&&!a.fired){a.fired=true;fire(a,locked,now);} if(!current(epoch))return;if(age>=42){attacks.remove(a);changed=true;}}}
        if(changed)owner.publish();
        // A tail sweep occupies the slot for 32 ticks, a repel for 28.
        if(tailStart>0){state=repel?"REPEL":"TAIL";tail(now); if(!current(epoch))return;if(now-tailStart>=(repel?28:32)){tailStart=-1;repel=false;owner.publish();}}
        else if(now>=nextAttack){
            // Difficult positions use venom when it is ready; otherwise bite from the front at close range.
            boolean difficult=d>6.6||Math.abs(side)>=65||Math.abs(target.m_20186_()-owner.m_20186_())>2.4||failedBites>=2||!owner.m_142582_(target);
            // Venom heads alternate between 5 and 6 by `nextChain` parity; the same counter also
            // steps the bite sequence.
            if(difficult&&d<36&&!busy()&&now>=venomReady){int h=nextChain++%2==0?5:6;if(request(VENOM,h,target,now)){nextAttack=now+42;failedBites=0;}}
            else if(Math.abs(side)<65&&d<6.6){
                // Bites cycle through a fixed head sequence.
                int[]seq={3,4,0,4,3};int h=seq[(nextChain++)%seq.length];
                // A converted venom waits longest; a lone bite follows up quickly, a pair waits longer.
                if(request(BITE,h,target,now))nextAttack=now+(attacks.get(attacks.size()-1).kind==VENOM?42:(attacks.size()==1?10:29));
                else nextAttack=now+3;
            }}
        // Once idle, the state reflects distance: beyond 5 it reads APPROACH. Shots advance after
        // all strike logic, even when no new attack started.
        if(!busy())state=d>5?"APPROACH":"ALERT"; tickShots();}

    /**
     * Block colliders only, fluids ignored; true when the segment hits nothing.
     */
    private boolean clear(Vec3 a,Vec3 b){return owner.m_9236_().m_45547_(new ClipContext(a,b, ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)).m_6662_()==HitResult.Type.MISS;}

    /**
     * The owner must also pass its entity liveness checks and have `phaseActive()` false, so a
     * phase pauses all combat.
     */
    private boolean current(long epoch){return epoch==projectileEpoch&&!clearingProjectiles&&owner.m_6084_()&&!owner.m_213877_()&&!owner.phaseActive();}

    /**
     * A bite sweeps the mouth from the previous tick's pose to the current one. It lands only when that path
     * is unobstructed and the target is in line of sight.
     */
    private void bite(Strike a,LivingEntity target,long now){
        long epoch=projectileEpoch;
        // The pose is sampled at the previous tick then the current one, giving the mouth's path
        // over one tick.
        pose.update(owner,now-1);
        Vec3 from=pose.mouth(a.chain,owner.m_20182_(),owner.m_146908_());
        pose.update(owner,now);
        Vec3 to=pose.mouth(a.chain,owner.m_20182_(),owner.m_146908_());
        // Lands when that path passes within 0.8 of the target box, with no block in between.
        if(BladeCollision.distanceSquared(from,to,target.m_20191_())>.8*.8||!clear(from,to)||!owner.m_142582_(target))return;
        // `claimed` is set before damage, so a refused hit still ends contact attempts for this
        // strike; damage is the owner's attack attribute.
        a.claimed=true;float before=target.m_21223_();boolean hit=target.m_6469_(owner.m_269291_().m_269333_(owner),(float)owner.m_21133_(Attributes.f_22281_));
        // Damage can trigger code that clears projectiles, so the epoch is rechecked before
        // knockback and cues.
        if(hit){biteHits++;if(!current(epoch))return;failedBites=0;target.m_147240_(.3,owner.m_20185_()-target.m_20185_(),owner.m_20189_()-target.m_20189_());HydraNetwork.cue(owner,HydraNetwork.BITE_HIT,to,to.m_82546_(from),0);owner.m_5496_(SoundEvents.f_12316_,.9f,.65f);}
        trace("bite_contact",a,"from="+from+" to="+to+" hp="+before+"->"+target.m_21223_());
    }

    /** Fires a venom shot from the mouth, leading the target by its current motion. */
    private void fire(Strike a,LivingEntity target,long now){
        if(!current(projectileEpoch))return;
        pose.update(owner,now);Vec3 mouth=pose.mouth(a.chain,owner.m_20182_(),owner.m_146908_());
        // Lead time is distance over shot speed scaled by 0.45, capped at 8 ticks: at 7.2 away,
        // 7.2/0.72 = 10, times 0.45 gives 4.5 ticks of target motion.
        Vec3 aim=target.m_20191_().m_82399_().m_82549_(target.m_20184_().m_82490_(Math.min(8,mouth.m_82554_(target.m_20182_())/.72*.45)));
        // Shots move 0.72 per tick. The id puts the owner id in the upper 32 bits and the counter
        // in the lower. With 8 shots in flight the shot is not created, yet the strike stays
        // marked fired.
        Vec3 velocity=aim.m_82546_(mouth).m_82541_().m_82490_(.72);long id=(long)owner.m_19879_()<<32|(++nextShot)&0xffffffffL;if(shots.size()<8){shots.add(new Shot(id,mouth,velocity));HydraNetwork.cue(owner,HydraNetwork.FLIGHT,mouth,velocity,id);owner.m_5496_(SoundEvents.f_12098_,1f,.6f);trace("venom_fire",a,"mouth="+mouth+" velocity="+velocity);}}
    private void tail(long now){
        long epoch=projectileEpoch;
        // `p` is ticks since the sweep began; damage windows are 13–19 for a tail and 6–12 for a
        // repel.
        double p=now-tailStart;
        // The sweep only deals damage inside its active window.
        if(p<(repel?6:13)||p>(repel?12:19))return;
        // A close repulsion sweeps a fixed short-range volume around the body before checking segment visibility.
        if(repel)for(LivingEntity e:owner.m_9236_().m_6443_(LivingEntity.class,owner.m_20191_().m_82377_(5.2,1,5.2),x->x!=owner&&valid(x)&&!owner.m_7307_(x))){
            if(!current(epoch))return;
            // Repel reach is 5.2 horizontally and 3 vertically, with line of sight.
            if(e.m_20182_().m_82546_(owner.m_20182_()).m_165924_()<=5.2&&Math.abs(e.m_20186_()-owner.m_20186_())<=3&&owner.m_142582_(e))tailContact(e,e.m_20191_().m_82399_());
        }
        // Sweep each tail segment over several sub-tick pose samples.
        for(int sub=0;sub<=3;sub++){
            if(!current(epoch))return;
            // Four pose samples at now-1, -2/3, -1/3 and now; each is walked as a polyline
            // starting at tail point 1.
            pose.update(owner,now-1+sub/3.0);Vec3 prev=pose.tail(1,owner.m_20182_(),owner.m_146908_());
            for(int i=2;i<HydraRig.TAIL.length;i++){
                Vec3 cur=pose.tail(i,owner.m_20182_(),owner.m_146908_());
                for(LivingEntity e:owner.m_9236_().m_6443_(LivingEntity.class,new AABB(prev,cur).m_82400_(.72),x->x!=owner&&valid(x)&&!owner.m_7307_(x))){
                    if(!current(epoch))return;
                    // 0.5184 is 0.72 squared, the segment reach matching the query box inflation.
                    if(!tailVictims.contains(e.m_20148_())&&!(BladeCollision.distanceSquared(prev,cur,e.m_20191_())>.5184)&&clear(prev,cur))tailContact(e,cur);}
                prev=cur;}}}
    private void tailContact(LivingEntity e,Vec3 at){
        // Recording the victim before damage means a refused hit still uses up that entity's one
        // contact for this sweep; damage is a fixed 12.
        long epoch=projectileEpoch;if(!current(epoch))return;if(!tailVictims.add(e.m_20148_()))return;
        if(e.m_6469_(owner.m_269291_().m_269333_(owner),12)){tailHits++;if(!current(epoch))return;if(repel){
            // A repel throws the victim outward with a velocity burst.
            Vec3 away=e.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1,0,1);if(away.m_82556_()<.001)away=new Vec3(0,0,1);away=away.m_82541_().m_82490_(.95);e.m_20334_(away.f_82479_,Math.max(.48,e.m_20184_().f_82480_),away.f_82481_);e.f_19864_=true;e.f_19812_=true;if(e instanceof ServerPlayer sp)sp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(e));
        }else e.m_147240_(.7,owner.m_20185_()-e.m_20185_(),owner.m_20189_()-e.m_20189_());
        // Tail contacts reuse the bite-hit cue with an upward direction.
        HydraNetwork.cue(owner,HydraNetwork.BITE_HIT,at,new Vec3(0,1,0),0);}}
    /**
     * The box spans `r` horizontally and from 0.3 below to `h` above the centre; a cloud source
     * stops the scan once that cloud is removed.
     */
    private void poisonArea(Vec3 c,double r,double h,long now,long epoch,Cloud source){
        AABB box=new AABB(c.f_82479_-r,c.f_82480_-.3,c.f_82481_-r,c.f_82479_+r,c.f_82480_+h,c.f_82481_+r);
        for(LivingEntity e:owner.m_9236_().m_6443_(LivingEntity.class,box,x->x!=owner&&valid(x)&&!owner.m_7307_(x))){
            if(!current(epoch)||(source!=null&&!clouds.contains(source)))return;
            // Horizontal range limits exposure; the line check runs from just above the cloud to the entity's center.
            if(e.m_20182_().m_82546_(c).m_165924_()>r||venomVictims.getOrDefault(e.m_20148_(),0L)>now)continue;
            // The 20-tick reapply gate is recorded even when `LernaeanMarsh.venom` reports no
            // effect.
            if(clear(c.m_82520_(0,.4,0),e.m_20191_().m_82399_())){venomVictims.put(e.m_20148_(),now+20);if(LernaeanMarsh.venom(e,owner)){venomHits++;cloudHits++;}}
        }
    }
    private void impact(Vec3 p,long now){
        // An impact poisons its surroundings at once, before any cloud exists.
        long epoch=projectileEpoch;if(!current(epoch))return;poisonArea(p,3,1.8,now,epoch,null);if(!current(epoch))return;
        BlockHitResult ground=owner.m_9236_().m_45547_(new ClipContext(p.m_82520_(0,.25,0),p.m_82520_(0,-8,0), ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner));
        // A cloud forms only if a ray up to 8 blocks down lands on an upward face.
        if(ground.m_6662_()==HitResult.Type.MISS||ground.m_82434_()!=Direction.UP)return;
        // At most three clouds; the oldest is ended and evicted first.
        if(clouds.size()>=3){Cloud old=clouds.remove(0);HydraNetwork.cue(owner,HydraNetwork.CLOUD_END,old.position,Vec3.f_82478_,old.id);}if(!current(epoch))return;Cloud c=new Cloud(((long)owner.m_19879_()<<32)|(++nextShot)&0xffffffffL,now,ground.m_82450_().m_82520_(0,.06,0));clouds.add(c);cloudCue(c,now);}
    private void cloudCue(Cloud c,long now){
        // The vector packs radius 3, height 1.8 and remaining lifetime: a cue at age 20 sends
        // z=100.
        if(current(projectileEpoch)&&clouds.contains(c))HydraNetwork.cue(owner,HydraNetwork.CLOUD,c.position,new Vec3(3,1.8,120-(now-c.born)),c.id);}
    private void tickClouds(long now){
        long epoch=projectileEpoch;
        // Expired reapply gates are dropped before clouds poison again.
        venomVictims.entrySet().removeIf(e -> e.getValue() <= now);
        for(Cloud c:List.copyOf(clouds)){
            if(!current(epoch))return;
            if(!clouds.contains(c))continue;
            // Clouds last 120 ticks, poisoning every 5 ticks of age and re-cueing every 20.
            if(now - c.born >= 120){
                if(clouds.remove(c))HydraNetwork.cue(owner,HydraNetwork.CLOUD_END,c.position,Vec3.f_82478_,c.id);
            } else {
                if((now - c.born)%5==0)poisonArea(c.position,3,1.8,now,epoch,c);
                if(!current(epoch))return;
                if((now - c.born)%20==0)cloudCue(c,now);
            }
        }
    }
    /**
     * A shot ends after 60 steps or when its next position fails the level's check, sending
     * CANCEL.
     */
    private void tickShots(){if(!(owner.m_9236_() instanceof ServerLevel l))return; long epoch=projectileEpoch; for(Shot shot:List.copyOf(shots)){if(!current(epoch))return;if(!shots.contains(shot))continue;Vec3 a=shot.position,b=a.m_82549_(shot.velocity);if(++shot.age>60||!l.m_46805_(BlockPos.m_274446_(b))){if(shots.remove(shot))HydraNetwork.cue(owner,HydraNetwork.CANCEL,a,shot.velocity,shot.id);continue;}
        // With no block hit, `nearest` is the step's squared length plus a small epsilon so
        // entities reached at the very end still count; otherwise it is the block hit distance.
        BlockHitResult block=l.m_45547_(new ClipContext(a,b, ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)); double nearest=block.m_6662_()==HitResult.Type.MISS?a.m_82557_(b)+1e-6:a.m_82557_(block.m_82450_()); Vec3 point=block.m_82450_(); LivingEntity hit=null;
        // Entity boxes are inflated 0.18; a shot starting inside one hits at its start point, and
        // the nearest entity before any block wins.
        for(LivingEntity e:l.m_6443_(LivingEntity.class,new AABB(a,b).m_82400_(.28),x->x!=owner&&valid(x)&&!owner.m_7307_(x))){AABB bx=e.m_20191_().m_82400_(.18);Optional<Vec3> clip=bx.m_82390_(a)?Optional.of(a):bx.m_82371_(a,b);if(clip.isPresent()&&a.m_82557_(clip.get())<nearest){nearest=a.m_82557_(clip.get());point=clip.get();hit=e;}}
        // A clear step moves the shot and re-cues its flight every 4 ages.
        if(hit==null&&block.m_6662_()==HitResult.Type.MISS){shot.position=b;if(shot.age%4==0)HydraNetwork.cue(owner,HydraNetwork.FLIGHT,b,shot.velocity,shot.id);continue;}
        // If the impact cleared projectiles, the shot is reported as cancelled instead of
        // impacting.
        shots.remove(shot);impact(point,l.m_46467_()); if(!current(epoch)){HydraNetwork.cue(owner,HydraNetwork.CANCEL,point,shot.velocity,shot.id);return;};HydraNetwork.cue(owner,HydraNetwork.IMPACT,point,shot.velocity.m_82490_(-1),shot.id);}}
}
