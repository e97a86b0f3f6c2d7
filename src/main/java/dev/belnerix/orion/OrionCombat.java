/*
 * Runs a boss's fight as a per-tick state machine. Before combat it plays an intro: dormant,
 * awakening, standing up, climbing to a perch, jumping down and landing. In COMBAT, each tick
 * picks a target and a skill (QUICK, CHARGED or VOLLEY), then either moves or advances one attack
 * through PREPARE, DRAW, RELEASE and RECOVER. Per-target histories, fed by ordinaryFired and
 * ordinaryEnded and cleared by release(), decide when CHARGED or VOLLEY is chosen. Silence, phase
 * protection, invisibility and cooldowns are absolute ticks compared with now(), and each attack
 * is logged as an AttackRecord in a bounded audit queue.
 */
package dev.belnerix.orion;

import dev.belnerix.artifact.Artifacts;
import dev.belnerix.bosscore.BossCore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class OrionCombat {
    /**
     * Only COMBAT runs the fight logic in tick(); any other state except DEFEATED goes to
     * introTick(). DEFEATED makes tick() return at once.
     */
    public enum State{DORMANT,AWAKENING,STANDING_UP,ASCENDING,PERCHED,JUMPING_DOWN,LANDING,COMBAT,RESETTING,DEFEATED}
    /**
     * CHARGED never enters RELEASE: its DRAW branch calls release() and recover() itself. Ordinals
     * are passed to publishCombat, so reordering changes what is published.
     */
    public enum Attack{NONE,PREPARE,DRAW,RELEASE,RECOVER}
    private final OrionEntity o; public final OrionArena arena=new OrionArena(); public final OrionMobility mobility; public final OrionPatrol patrol;
    /**
     * state starts as COMBAT, so the entity fights until beginIntro, reset or load moves it
     * elsewhere.
     */
    public State state=State.COMBAT; public Attack attack=Attack.NONE; public OrionTuning.Skill skill=OrionTuning.Skill.QUICK; public long stateStart, attackStart; public boolean phase2, introCompleted;
    /**
     * emitted marks that the current attack has tried to fire. ready holds a per-skill earliest
     * tick, indexed by Skill ordinal. plannedRelease is the earliest tick a QUICK shot may fire.
     * missing counts ticks without a valid target, and pathAt is the next tick a path may be
     * computed.
     */
    private boolean emitted; private int volley, missing, pathAt, blockedTicks; private long nextAttack, lastReleaseTick=-1, lastQuickReleaseTick=-1, plannedRelease; private final long[] ready=new long[3];
    /**
     * lastPosition and blockedTicks let navigate() detect that the entity is stuck. pathIndex is
     * the waypoint index while ASCENDING.
     */
    private LivingEntity target; private Vec3 lastPosition=Vec3.f_82478_; private int pathIndex; private Vec3 jumpStart; private long jumpTick;
    /**
     * With no silence, start() converts about one QUICK decision in ten into VOLLEY, so the ratio
     * of these counters should stay near 0.1.
     */
    public long basicAttackDecisions; public long convertedBasicAttacks;
    /**
     * start() trims audit to its newest 128 records. current stays open while its endTick is
     * negative.
     */
    private final ArrayDeque<AttackRecord> audit=new ArrayDeque<>(); private AttackRecord current;
    /**
     * True only while an open record is a QUICK attack that start() turned into VOLLEY.
     */
    public boolean convertedBasicAttack(){return current!=null&&current.convertedBasic&&skill==OrionTuning.Skill.VOLLEY&&current.endTick<0;}
    public List<AttackRecord> attackRecords(){return List.copyOf(audit);}
    /**
     * Shot ids go only into an open record; once finishRecord has run, later ids are dropped.
     */
    public void recordShot(long id){if(current!=null&&current.endTick<0)current.shots.add(id);}
    /**
     * Closes a record at most once, because setting endTick makes every later call a no-op.
     */
    private void finishRecord(String result,boolean interrupted){if(current!=null&&current.endTick<0){current.result=result;current.interrupted=interrupted;current.endTick=now();}}
    /**
     * -1 means not paused.
     */
    private long mobilityPausedAt=-1;
    /**
     * combatTicks counts visibility() calls, which happen only on combat ticks with a valid
     * target.
     */
    private long phaseUntil, silenceUntil, combatTicks, invisibleUntil;
    /**
     * Keeps the phase-2 transition one-shot until reset() clears it.
     */
    private boolean phaseTransitionTriggered;
    /**
     * releaseTick and endTick stay -1 until set. result moves from "active" to one of released,
     * muzzle_or_target_blocked, interrupted or cancelled.
     */
    public static final class AttackRecord{public long startTick;public long releaseTick=-1;public long endTick=-1;public UUID target;public String skill;public String result="active";public boolean released,interrupted,convertedBasic;public final List<Long> shots=new ArrayList<>();}
    /**
     * A null hit means the outcome has not been reported yet.
     */
    private static final class Outcome{final long id;Boolean hit;boolean cancelled;Outcome(long id){this.id=id;}}
    private static final class TargetHistory{
        /**
         * ordinary counts ordinary shots since piercing was last armed, and misses counts
         * consecutive resolved misses.
         */
        int ordinary,misses;boolean piercing,hounds;
        /**
         * Outcomes are kept in firing order so misses are counted in that order.
         */
        final ArrayDeque<Outcome> pending=new ArrayDeque<>();
    }
    /**
     * Keyed by target UUID; only reset() and load() clear it.
     */
    private final Map<UUID,TargetHistory> histories=new HashMap<>();
    /**
     * Repeat calls are ignored while already paused.
     */
    public void pauseForShift(){if(mobilityPausedAt<0){mobilityPausedAt=now();o.pauseMobilityAnimation();}}
    /**
     * Moves attackStart forward by the paused span so attack timing resumes where it stopped.
     * Example: paused at 100, resumed at 130, attackStart 95 becomes 125, and elapsed stays 5.
     */
    public void resumeFromShift(){if(mobilityPausedAt>=0){if(attack!=Attack.NONE)attackStart+=now()-mobilityPausedAt;mobilityPausedAt=-1;o.resumeMobilityAnimation();}}

    /**
     * For QUICK after a release, returns the later of nextAttack and last QUICK release plus
     * quickPeriod. tick() starts QUICK up to 8 ticks before that, and plannedRelease holds the
     * shot back.
     */
    public OrionCombat(OrionEntity o){this.o=o;mobility=new OrionMobility(o);patrol=new OrionPatrol(o);} public long nextAttackEligibleTick(){return Math.max(nextAttack,skill==OrionTuning.Skill.QUICK&&lastQuickReleaseTick>=0?lastQuickReleaseTick+OrionTuning.quickPeriod(phase2):now());}
    private TargetHistory history(UUID id){return histories.computeIfAbsent(id,k->new TargetHistory());}
    public boolean phaseProtected(){return o.m_9236_().m_46467_()<phaseUntil;}
    public long silenceRemaining(){return Math.max(0,silenceUntil-now());}
    /**
     * A 60-tick silence that restarts on each call. An unfired CHARGED or VOLLEY attack is
     * interrupted, while QUICK continues.
     */
    public void silence(){silenceUntil=now()+60;if(skill!=OrionTuning.Skill.QUICK&&!emitted&&attack!=Attack.NONE)interruptAttack();}
    /**
     * Fires once, when o.m_21223_() is 250 or less. It then gives 40 ticks of phaseProtected()
     * time, during which tick() freezes horizontal motion.
     */
    public void observePhase(){if(!phaseTransitionTriggered&&o.m_6084_()&&o.m_21223_()<=250){phaseTransitionTriggered=true;phase2=true;phaseUntil=now()+40;o.m_6842_(false);mobility.clear();interruptAttack();o.animate("Orion_Phase_Transition",false);o.publishCombat(Attack.NONE.ordinal(),true,now(),state.ordinal());}}
    /**
     * Every second ordinary shot arms piercing and resets the count. Null targets are ignored.
     */
    public void ordinaryFired(long id,UUID target){if(target==null)return;TargetHistory h=history(target);if(++h.ordinary>=2){h.piercing=true;h.ordinary=0;}h.pending.add(new Outcome(id));}
    /**
     * Reports can arrive out of order, so only the resolved front of the queue is consumed. A hit
     * resets misses, two consecutive misses arm hounds, and cancelled shots are skipped. Example:
     * A and B fired, B reports a miss first and waits, then A misses, so misses becomes 1 then 2
     * and hounds is armed.
     */
    public void ordinaryEnded(long id,UUID target,boolean cancelled,boolean hit){if(target==null)return;TargetHistory h=histories.get(target);if(h==null)return;for(Outcome r:h.pending)if(r.id==id){r.cancelled=cancelled;r.hit=hit;break;}while(!h.pending.isEmpty()&&h.pending.peek().hit!=null){Outcome r=h.pending.remove();if(r.cancelled)continue;if(r.hit)h.misses=0;else if(++h.misses>=2){h.hounds=true;h.misses=0;}}}
    /**
     * Closes the record as interrupted and sets only a 3-tick wait before the next attack.
     */
    private void interruptAttack(){finishRecord("interrupted",true);attack=Attack.NONE;o.m_21573_().m_26573_();o.animate("Orion_Bow_Ready",true);o.publishCombat(0,phase2,now(),state.ordinal());nextAttack=now()+3;}
    /**
     * The distance is compared with 2304, which is 48 squared. Any valid player in range holding
     * either Artemis artifact counts.
     */
    private boolean artemisPresent(){for(ServerPlayer p:level().m_6907_())if(valid(p)&&p.m_20280_(o)<2304&&(Artifacts.ARTEMIS.matches(p.m_21205_())||Artifacts.ARTEMIS_FALSE.matches(p.m_21205_())))return true;return false;}
    /**
     * Every 200th counted tick opens a 60-tick invisible window unless an Artemis holder is
     * present. Example: combatTicks reaches 200 at tick 1000, so the entity is invisible until
     * 1060.
     */
    private void visibility(){combatTicks++;if(artemisPresent()){invisibleUntil=0;o.m_6842_(false);}else{if(combatTicks%200==0)invisibleUntil=now()+60;o.m_6842_(now()<invisibleUntil);}}
    /**
     * center() uses the configured arena centre converted through arena.world, and otherwise falls
     * back to arena.origin.
     */
    private ServerLevel level(){return(ServerLevel)o.m_9236_();} private long now(){return o.m_9236_().m_46467_();} public boolean combat(){return state==State.COMBAT&&!o.manualAnimation();} public String status(){return "phaseRemaining="+Math.max(0,phaseUntil-now())+" silence="+silenceRemaining()+" invisible="+o.m_20145_()+" motion="+mobility.active()+" state="+state+" attack="+attack+" skill="+skill+" phase="+(phase2?2:1)+" target="+(target==null?"none":target.m_20148_())+" arrows="+OrionBallistics.active();} public boolean validTarget(LivingEntity e){return BossCore.legal(o,e);} private boolean valid(LivingEntity e){return validTarget(e);} private Vec3 center(){return arena.configured?arena.world(arena.center):arena.origin;}
    /**
     * Changing target mid-attack interrupts the attack. The call also pulls the entity out of any
     * intro state into COMBAT.
     */
    public void forceTarget(LivingEntity t){if(target!=t&&attack!=Attack.NONE)interruptAttack();target=t;o.m_6710_(t);if(state!=State.COMBAT)enter(State.COMBAT);}
    /**
     * forceSkill is ignored unless every condition holds, and silence blocks only non-QUICK
     * skills. suspend() clears target and motion but leaves state as it is.
     */
    public void forceSkill(OrionTuning.Skill s){if(valid(target)&&state==State.COMBAT&&attack==Attack.NONE&&!phaseProtected()&&!mobility.active()&&(s==OrionTuning.Skill.QUICK||silenceRemaining()==0))start(s);} public void suspend(){cancel();patrol.stop();o.m_6842_(false);mobility.clear();target=null;o.m_6710_(null);o.bossVisible(false);} private void cancel(){finishRecord("cancelled",true);attack=Attack.NONE;o.m_21573_().m_26573_();OrionBallistics.clear(o);o.publishCombat(0,phase2,now(),0);}
    /** The finale owns Orion from here: combat is dropped for good and never ticks again. */
    public void terminalStop(){suspend();enter(State.DEFEATED);}
    /**
     * Restarts the intro from DORMANT and keeps histories and phase.
     */
    public void beginIntro(){cancel();introCompleted=false;target=null;enter(State.DORMANT);o.animate("Orion_Rest_Hold",true);}
    /**
     * reset() wipes histories, timers and phase, delays every ready slot by 8 ticks and walks home
     * in RESETTING. enter() stamps stateStart, which introTick ages from, and clears the per-state
     * counters.
     */
    public void reset(){cancel();histories.clear();phaseTransitionTriggered=false;phaseUntil=0;silenceUntil=0;combatTicks=0;invisibleUntil=0;o.m_6842_(false);mobility.clear();missing=0;target=null;o.m_6710_(null);o.bossVisible(false);phase2=false;Arrays.fill(ready,now()+8);enter(State.RESETTING);} private void enter(State next){state=next;stateStart=now();pathIndex=0;blockedTicks=0;o.publishCombat(0,phase2,now(),next.ordinal());}
    /**
     * Captures the first position as arena origin when no arena is configured and the origin is
     * still the zero vector.
     */
    public void tick(){if(arena.origin.equals(Vec3.f_82478_)&&!arena.configured)arena.origin=o.m_20182_();
        // The early exits run in order. A non-alive entity becomes DEFEATED, and phase protection
        // freezes motion. A target change clears mobility. A missing target counts ticks and drops
        // arrows. If mobility.tick consumes the tick, any attack is interrupted unless shifting.
        if(!o.m_6084_()){if(state!=State.DEFEATED){cancel();enter(State.DEFEATED);}return;}if(o.m_21525_())return;if(o.manualAnimation()){o.bossVisible(false);return;}if(state==State.DEFEATED)return;if(state!=State.COMBAT){introTick();return;}observePhase();if(phaseProtected()){o.m_6842_(false);o.m_21573_().m_26573_();o.m_20256_(o.m_20184_().m_82542_(0,1,0));return;}LivingEntity next=BossCore.target(o);if(next!=target){mobility.clear();o.m_21573_().m_26573_();forceTarget(next);}if(!valid(target)){if(missing==0||mobility.active())mobility.clear();if(attack!=Attack.NONE)cancel();else OrionBallistics.clear(o);o.bossVisible(false);o.m_6842_(false);missing++;boolean walking=BossCore.idle(o);o.animateIfChanged(walking?"Walking":"Orion_Bow_Ready",true,walking?0.8f:1f);return;}patrol.stop();missing=0;o.bossVisible(true);visibility();if(mobility.tick(target,attack==Attack.NONE)){if(!mobility.shifting()){if(attack!=Attack.NONE)interruptAttack();o.animateIfChanged(mobility.clip(),false);}return;}if(attack!=Attack.NONE){attackTick();return;}
        // Skill priority is VOLLEY when hounds is armed against a player and there is no silence.
        // Otherwise CHARGED beyond 5 blocks when piercing is armed or the target is unseen and
        // CHARGED is ready. Otherwise QUICK. Starting needs nextAttack passed, range up to 38, and
        // sight, except for CHARGED or hounds. At 12 to 27 blocks with sight the entity holds
        // position; otherwise it repaths every 15 ticks.
        double distance=OrionRange.distance(o,target); boolean visible=o.m_21574_().m_148306_(target);TargetHistory h=history(target.m_20148_());OrionTuning.Skill selected=OrionTuning.Skill.QUICK;if(silenceRemaining()==0&&h.hounds&&target instanceof Player)selected=OrionTuning.Skill.VOLLEY;else if(silenceRemaining()==0&&distance>5&&(h.piercing||(!visible&&now()>=ready[OrionTuning.Skill.CHARGED.ordinal()])))selected=OrionTuning.Skill.CHARGED;skill=selected;aim(false);if(now()>=nextAttack&&(visible||selected==OrionTuning.Skill.CHARGED||(h.hounds&&target instanceof Player))&&o.m_20270_(target)<=38&&(selected!=OrionTuning.Skill.QUICK||lastQuickReleaseTick<0||now()>=lastQuickReleaseTick+OrionTuning.quickPeriod(phase2)-8)){start(selected);return;}if(visible&&distance>=12&&distance<=27){o.m_21573_().m_26573_();o.m_20256_(o.m_20184_().m_82542_(0,1,0));}else if(now()>=pathAt){pathAt=(int)(now()+15);navigate(distance,visible);}if(o.m_20184_().m_165925_()>.0002)o.animateIfChanged(distance<12?"Walk_Backward_with_Bow_1":"Walking",true);else o.animateIfChanged("Orion_Bow_Ready",true);
    }
    /**
     * The goal depends on distance. Under 12 it backs off 7 blocks (under 5) or 4, plus 2
     * sideways. Visible within 27 it strafes 3. Otherwise it aims for a point 18 blocks from the
     * target, offset 7 sideways when unseen. The strafe side flips every 90 ticks. blockedTicks
     * counts navigate calls with little movement, and past 2 it sidesteps 7 blocks, alternating.
     * It tries the goal, then 5 blocks either side; on failure it stops and waits 30 ticks.
     */
    private void navigate(double distance,boolean visible){Vec3 away=o.m_20182_().m_82546_(target.m_20182_()).m_82542_(1,0,1).m_82541_();Vec3 side=new Vec3(-away.f_82481_,0,away.f_82479_).m_82490_(((o.m_19879_()+now()/90)&1L)==0?1:-1);Vec3 desired=distance<12?o.m_20182_().m_82549_(away.m_82490_(distance<5?7:4)).m_82549_(side.m_82490_(2)):(visible&&!(distance>27)?o.m_20182_().m_82549_(side.m_82490_(3)):target.m_20182_().m_82549_(away.m_82490_(18)).m_82549_(side.m_82490_(visible?0:7)));if(o.m_20182_().m_82557_(lastPosition)<.15)blockedTicks++;else blockedTicks=0;lastPosition=o.m_20182_();if(blockedTicks>2){desired=o.m_20182_().m_82549_(side.m_82490_(blockedTicks%2==0?7:-7));blockedTicks=Math.min(8,blockedTicks);}for(int i=0;i<3;i++){Vec3 p=i==0?desired:o.m_20182_().m_82549_(side.m_82490_(i==1?5:-5));if(p.m_82557_(center())>arena.radius*arena.radius)continue;if(!BossCore.of(o).combatContains(p))continue;Path path=o.m_21573_().m_26524_(p.f_82479_,p.f_82480_,p.f_82481_,0);if(path!=null&&path.m_77403_()&&path.m_77398_()>0){Vec3 end=path.m_77382_(o,path.m_77398_()-1);if(o.m_9236_().m_45756_(o,o.m_20191_().m_82383_(end.m_82546_(o.m_20182_())))){o.m_21573_().m_26536_(path,distance<5?1.15:1);return;}}}o.m_21573_().m_26573_();pathAt=(int)(now()+30);
    }
    /**
     * start(): QUICK becomes VOLLEY with 10% chance when not silenced. plannedRelease is at least
     * 8 ticks away and no earlier than one quickPeriod after the last QUICK release. aim()
     * subtracts the bow direction sampled at the clip's release time, so the arrow rather than the
     * body points at the target. It turns 8 degrees per call while firing and 12 otherwise.
     */
    private void start(OrionTuning.Skill s){boolean converted=false;if(s==OrionTuning.Skill.QUICK){basicAttackDecisions++;if(silenceRemaining()==0&&o.m_217043_().m_188501_()<.1f){s=OrionTuning.Skill.VOLLEY;converted=true;convertedBasicAttacks++;}}current=new AttackRecord();current.convertedBasic=converted;current.startTick=now();current.target=target.m_20148_();current.skill=s.name();audit.add(current);while(audit.size()>128)audit.remove();skill=s;attack=Attack.PREPARE;attackStart=now();emitted=false;volley=0;plannedRelease=s==OrionTuning.Skill.QUICK?Math.max(now()+8,lastQuickReleaseTick+OrionTuning.quickPeriod(phase2)):0;o.m_21573_().m_26573_();o.animate("Orion_Bow_Ready",true);ready[s.ordinal()]=now()+s.cooldown(phase2);o.publishCombat(attack.ordinal(),phase2,attackStart,state.ordinal());}private void aim(boolean firing){if(target==null)return;Vec3 delta=target.m_146892_().m_82546_(o.m_20182_());String clip=skill==OrionTuning.Skill.CHARGED?"Orion_Piercing_Draw":"Orion_Quick_Release";double time=skill==OrionTuning.Skill.CHARGED?5.866666667:0.116666667;Vec3 local=OrionSocket.local(clip,time).direction();double localBearing=Math.atan2(-local.f_82479_,local.f_82481_);float yaw=(float)Math.toDegrees(Math.atan2(-delta.f_82479_,delta.f_82481_)-localBearing);o.m_146922_(Mth.m_14148_(o.f_19859_,yaw,firing?8f:12f));o.f_20883_=o.m_146908_();o.m_5616_(o.m_146908_());}
    /**
     * A dot product above 0.94 means the bow's horizontal direction is within about 20 degrees of
     * the target bearing.
     */
    private boolean facingReady(){if(target==null)return false;String clip=skill==OrionTuning.Skill.CHARGED?"Orion_Piercing_Draw":"Orion_Quick_Release";double time=skill==OrionTuning.Skill.CHARGED?5.866666667:0.116666667;OrionSocket.Sample s=OrionSocket.world(o,clip,time);Vec3 desired=target.m_20182_().m_82546_(o.m_20182_()).m_82542_(1,0,1).m_82541_();return s.direction().m_82542_(1,0,1).m_82541_().m_82526_(desired)>0.94;}
    /**
     * Motion is stopped on every attack tick. Before firing, silence interrupts CHARGED and
     * VOLLEY, and a target within 5 blocks interrupts CHARGED.
     */
    private void attackTick(){o.m_21573_().m_26573_();o.m_20256_(o.m_20184_().m_82542_(0,1,0));if(!valid(target)){cancel();nextAttack=now()+4;return;}if(!emitted&&(skill!=OrionTuning.Skill.QUICK&&silenceRemaining()>0||skill==OrionTuning.Skill.CHARGED&&OrionRange.distance(o,target)<=5)){interruptAttack();return;}
        switch(attack){
            // Waits 2 ticks for QUICK or 4 for other skills, then needs facingReady(), or forces
            // DRAW after 16 ticks.
            case PREPARE->{aim(false);if(now()-attackStart>=(skill==OrionTuning.Skill.QUICK?2:4)&&(facingReady()||now()-attackStart>=16)){attack=Attack.DRAW;attackStart=now();o.animateAttack(skill==OrionTuning.Skill.CHARGED?"Orion_Piercing_Draw":"Archery_Shot_1",skill.drawRate);o.publishCombat(attack.ordinal(),phase2,attackStart,state.ordinal());o.m_5496_(SoundEvents.f_11843_,0.8f,0.7f);}}
            // CHARGED fires at 5.87 s of its draw clip and recovers at 7.83 s, both inside DRAW.
            // Between 2.75 s and 5.7 s a sound plays every 18 ticks, with pitch rising by 0.08 per
            // second. Other skills go to RELEASE after 1 s; QUICK also needs 5 ticks and
            // plannedRelease minus 1.
            case DRAW->{double t=o.animationSeconds();aim(true);if(skill==OrionTuning.Skill.CHARGED){if(t>=2.75&&t<5.7&&now()%18==0)o.m_5496_(SoundEvents.f_144243_,0.55f,(float)(0.7+t*0.08));if(!emitted&&t>=5.866666667)release();if(t>=7.833333)recover();}else{if(t>=1&&(skill!=OrionTuning.Skill.QUICK||(now()-attackStart>=5&&now()>=plannedRelease-1))){attack=Attack.RELEASE;attackStart=now();o.animateAttack("Orion_Quick_Release",skill==OrionTuning.Skill.QUICK?3f:1.5f);o.publishCombat(attack.ordinal(),phase2,attackStart,state.ordinal());}}}
            // Fires at most once, after 0.1167 s and, for QUICK, at plannedRelease. Recovery
            // follows at 0.55 s.
            case RELEASE->{double t=o.animationSeconds();if(!emitted){aim(true);if(t>=0.116666667&&(skill!=OrionTuning.Skill.QUICK||now()>=plannedRelease))release();}if(emitted&&t>=0.55)recover();}
            // nextAttack is set to now, so tick() may start the next attack at once.
            case RECOVER->{if(now()-attackStart>=skill.recovery){attack=Attack.NONE;nextAttack=now();o.publishCombat(0,phase2,now(),state.ordinal());}}default->{}
        }
    }
    /**
     * emitted is set before the checks, so a blocked shot still ends the attack and is not
     * retried. The lead is target movement capped at 0.3 per tick (0.4 in phase 2), times flight
     * time. Flight is distance over speed, at most 16, scaled by 0.85 for CHARGED or 0.55
     * otherwise. Example: 20 blocks at speed 2 gives flight 10, so QUICK leads by 5.5 times the
     * velocity. QUICK also needs a clear muzzle and sight. Each skill needs the aim within the
     * bow's forward cone (dot above 0.2).
     */
    private void release(){emitted=true;if(current!=null)current.releaseTick=now();OrionSocket.Sample socket=OrionSocket.world(o,o.currentAnimation(),o.animationSeconds());Vec3 to=target.m_20191_().m_82399_().m_82546_(socket.position());double flight=Math.min(16,to.m_82553_()/skill.speed);Vec3 v=target.m_20182_().m_82492_(target.f_19854_,target.f_19855_,target.f_19856_);double cap=phase2?.4:.3;if(v.m_82553_()>cap)v=v.m_82541_().m_82490_(cap);Vec3 predicted=target.m_20191_().m_82399_().m_82549_(v.m_82490_(flight*(skill==OrionTuning.Skill.CHARGED?.85:.55)));Vec3 direction=predicted.m_82546_(socket.position()).m_82541_();BlockHitResult muzzle=level().m_45547_(new ClipContext(o.m_146892_(),socket.position(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,o));if((skill==OrionTuning.Skill.CHARGED||skill==OrionTuning.Skill.VOLLEY||(muzzle.m_6662_()==HitResult.Type.MISS&&o.m_21574_().m_148306_(target)))&&direction.m_82526_(socket.direction())>.2){if(OrionBallistics.fire(o,socket.position(),direction,skill)){if(current!=null)current.released=true;mobility.onAttackReleased();lastReleaseTick=now();if(skill==OrionTuning.Skill.QUICK)lastQuickReleaseTick=now();TargetHistory h=history(target.m_20148_());if(skill==OrionTuning.Skill.CHARGED)h.piercing=false;if(skill==OrionTuning.Skill.VOLLEY)h.hounds=false;}o.m_5496_(SoundEvents.f_11687_,1f,skill==OrionTuning.Skill.CHARGED?.65f:1.15f);}}
    /**
     * Closes the record as released only if OrionBallistics.fire succeeded.
     */
    private void recover(){finishRecord(current!=null&&current.released?"released":"muzzle_or_target_blocked",false);attack=Attack.RECOVER;attackStart=now();o.animate("Orion_Bow_Ready",true);o.publishCombat(attack.ordinal(),phase2,attackStart,state.ordinal());}
    /**
     * RESETTING walks to the rest point, or the centre, and re-enters within 1 block. After 200
     * ticks it teleports home if configured, with no valid players and a clear destination;
     * otherwise it starts combat. DORMANT checks every 10 ticks for a valid player inside
     * triggerRadius. Later intro states reset after 80 target-less ticks. PERCHED sets vy = (dy +
     * 0.04*22*21)/22 for a 22-tick jump; dy = -10 gives about 0.385. The jump is rejected beyond
     * 24 blocks or above 1.2.
     */
    private void introTick(){long age=now()-stateStart;if(state==State.RESETTING){Vec3 destination=arena.configured?arena.world(arena.rest):center();if(o.m_20182_().m_82557_(destination)<1){o.m_21153_(o.m_21233_());enter(arena.configured?State.DORMANT:State.COMBAT);nextAttack=now()+10;o.animate(arena.configured?"Orion_Rest_Hold":"Orion_Bow_Ready",true);}else if(age%20==0)o.m_21573_().m_26519_(destination.f_82479_,destination.f_82480_,destination.f_82481_,1);if(age>200){boolean empty=level().m_6907_().stream().noneMatch(this::valid);boolean safe=level().m_46805_(BlockPos.m_274446_(destination))&&level().m_45756_(o,o.m_20191_().m_82383_(destination.m_82546_(o.m_20182_())));o.m_21573_().m_26573_();if(arena.configured&&empty&&safe){o.m_6021_(destination.f_82479_,destination.f_82480_,destination.f_82481_);o.m_20256_(Vec3.f_82478_);o.m_21153_(o.m_21233_());enter(State.DORMANT);o.animate("Orion_Rest_Hold",true);}else{introCompleted=true;enter(State.COMBAT);nextAttack=now()+20;}}return;}if(state==State.DORMANT){o.bossVisible(false);o.animateIfChanged("Orion_Rest_Hold",true);if(age%10==0){target=level().m_6907_().stream().filter(this::valid).filter(p->p.m_20182_().m_82557_(arena.world(arena.trigger))<arena.triggerRadius*arena.triggerRadius).findFirst().orElse(null);if(target!=null){o.m_6710_(target);enter(State.AWAKENING);}}return;}if(!valid(target)){if(++missing>80){reset();return;}}else missing=0;switch(state){case AWAKENING->{if(age==1)o.m_5496_(SoundEvents.f_276532_,0.65f,0.6f);if(age>=8){enter(State.STANDING_UP);o.animate("Sit_to_standTransition_Female_2",false);}}case STANDING_UP->{if(age>=47){enter(State.ASCENDING);o.animate("Walking",true);}}case ASCENDING->{Vec3 next=pathIndex==0?arena.world(arena.stand):pathIndex<=arena.ascent.size()?arena.world(arena.ascent.get(pathIndex-1)):arena.world(arena.perch);if(o.m_20182_().m_82557_(next)<1){pathIndex++;if(pathIndex>arena.ascent.size()+1){o.m_21573_().m_26573_();enter(State.PERCHED);o.animate("Orion_Bow_Ready",true);}}else if(age%12==0)o.m_21573_().m_26519_(next.f_82479_,next.f_82480_,next.f_82481_,.85);if(age>240)reset();}case PERCHED->{aim(false);if(age>=12){jumpStart=o.m_20182_();Vec3 landing=arena.world(arena.landing),delta=landing.m_82546_(jumpStart);double ticks=22,vy=(delta.f_82480_+.04*ticks*(ticks-1))/ticks;Vec3 velocity=new Vec3(delta.f_82479_/ticks,vy,delta.f_82481_/ticks);if(delta.m_82553_()>24||vy>1.2){reset();return;}enter(State.JUMPING_DOWN);jumpTick=now();o.m_21573_().m_26573_();o.m_20256_(velocity);o.f_19812_=true;o.animate("Jump_Down_from_Wall",false);}}case JUMPING_DOWN->{if(age>2&&o.m_20096_()){enter(State.LANDING);o.m_5496_(SoundEvents.f_11908_,1f,.6f);o.m_20256_(Vec3.f_82478_);}else{Vec3 remaining=arena.world(arena.landing).m_82546_(o.m_20182_());Vec3 d=o.m_20184_();o.m_20256_(new Vec3(Mth.m_14008_(remaining.f_82479_/Math.max(3,22-age),-.65,.65),d.f_82480_,Mth.m_14008_(remaining.f_82481_/Math.max(3,22-age),-.65,.65)));}if(age>70)reset();}case LANDING->{if(age>=14){introCompleted=true;enter(State.COMBAT);o.animate("Orion_Bow_Ready",true);nextAttack=now()+4;}}default->{}}}
    /**
     * Silence is stored as remaining ticks. Phase protection, cooldowns and any attack in progress
     * are not saved.
     */
    public CompoundTag save(){CompoundTag t=new CompoundTag();t.m_128365_("Arena",arena.save());t.m_128379_("PhaseTransitionTriggered",phaseTransitionTriggered);t.m_128356_("CombatTicks",combatTicks);t.m_128405_("SilenceRemaining",(int)silenceRemaining());ListTag list=new ListTag();for(var e:histories.entrySet()){CompoundTag v=new CompoundTag();v.m_128362_("Target",e.getKey());v.m_128405_("Ordinary",e.getValue().ordinary);v.m_128405_("Misses",e.getValue().misses);v.m_128379_("Piercing",e.getValue().piercing);v.m_128379_("Hounds",e.getValue().hounds);list.add(v);}t.m_128365_("TargetHistories",list);t.m_128379_("Phase2",phase2);t.m_128379_("IntroCompleted",introCompleted);t.m_128359_("State",state.name());return t;}
    /**
     * Restored silence is clamped to 0-60 ticks. Ordinary and misses are clamped to 0-1, so one
     * more event can arm a flag. Without the PhaseTransitionTriggered key the value falls back to
     * Phase2. An unfinished intro in a configured arena resumes in RESETTING; otherwise combat
     * starts after an 8-tick delay.
     */
    public void load(CompoundTag t){arena.load(t.m_128469_("Arena"));phase2=t.m_128471_("Phase2");phaseTransitionTriggered=t.m_128441_("PhaseTransitionTriggered")?t.m_128471_("PhaseTransitionTriggered"):phase2;phaseUntil=0;silenceUntil=now()+Math.max(0,Math.min(60,t.m_128451_("SilenceRemaining")));combatTicks=t.m_128454_("CombatTicks");histories.clear();for(Tag entry:t.m_128437_("TargetHistories",10)){CompoundTag v=(CompoundTag)entry;if(v.m_128403_("Target")){TargetHistory h=history(v.m_128342_("Target"));h.ordinary=Math.min(1,Math.max(0,v.m_128451_("Ordinary")));h.misses=Math.min(1,Math.max(0,v.m_128451_("Misses")));h.piercing=v.m_128471_("Piercing");h.hounds=v.m_128471_("Hounds");}}o.m_6842_(false);introCompleted=t.m_128471_("IntroCompleted");state=arena.configured&&!introCompleted?State.RESETTING:State.COMBAT;attack=Attack.NONE;stateStart=now();nextAttack=now()+8;o.publishCombat(0,phase2,now(),state.ordinal());}
}
