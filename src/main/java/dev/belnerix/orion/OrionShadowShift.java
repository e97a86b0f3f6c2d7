/*
 * Runs a short teleport for the boss. request searches ring positions around the target, ranks
 * them, freezes the boss and announces the shift. tick is then called every server tick: on the
 * third tick it moves the boss to the first backup that still validates, and on the eighth it ends
 * the shift. The search, validate, surface and support steps share original, which request sets
 * before searching, along with the rejects and examined/valid counters that feed the report. Both
 * network events of one shift carry the same sequence number, and each outcome is written to
 * lastReport.
 */
package dev.belnerix.orion;

import dev.belnerix.bosscore.BossCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * Holds the state of at most one shift at a time for the boss it was built with; active()
 * separates idle from running.
 */
public final class OrionShadowShift {
    /**
     * Times are server ticks counted from start: with start at tick 100 the body moves at 103 and
     * the shift ends at 108. The search steps its angles 15 degrees at a time, alternating sides
     * (0, +15, -15, +30, … up to +180), and MAX_CANDIDATES equals its 4 radii times 24 angles.
     */
    public static final int DURATION = 8, MOVE_TICK = 3, MAX_CANDIDATES = 96;
    /**
     * A start of -1 means no shift is running. repeatAt is the earliest tick a new request may
     * run. original is the position before the shift and the reference height for every candidate
     * check.
     */
    private final OrionEntity orion; private long start = -1, repeatAt, sequence; private UUID target; private boolean moved; private Vec3 original;
    /**
     * backups holds the top-ranked spots, best first, which tick re-checks in that order. The
     * public counters and lastReport are running statistics for diagnostics.
     */
    private List<Candidate> backups = List.of(); public long attempts, completed, failed, searchNanos, maxSearchNanos; public Map<String, Object> lastReport = Map.of();
    /**
     * rejects counts failed candidates per reason string for the latest search only, since search
     * clears it; examined and valid are that search's totals.
     */
    private String reason; private final Map<String,Integer> rejects = new LinkedHashMap<>(); private int examined, valid;
    public record Candidate(Vec3 position, float yaw, double score){}
    public OrionShadowShift(OrionEntity orion){this.orion=orion;}
    /**
     * now() is the level's game time, the clock that start and repeatAt are measured on.
     */
    private ServerLevel level(){return(ServerLevel)orion.m_9236_();} private long now(){return orion.m_9236_().m_46467_();}
    /**
     * Notifies the boss and its combat logic only when a shift was running, but always clears the
     * state, so a second call only repeats the reset.
     */
    public boolean active(){return start>=0;} public void cancel(){ if(active()){orion.shiftStart(-1);orion.combat.resumeFromShift();} start=-1; backups=List.of(); target=null; }
    private void reject(String why){rejects.merge(why,1,Integer::sum);}
    /**
     * Fails at once when a shift is running, the cooldown has not passed or the target is invalid.
     * Otherwise the 10-tick cooldown starts before the search, so a failed search also blocks
     * retries for 10 ticks. original must be set before search because every candidate check
     * measures against it. On success the boss stops navigating, loses its velocity and pauses
     * combat. Event type 4 then sends the old position, the best backup and the current yaw as int
     * bits.
     */
    public boolean request(LivingEntity victim,String why){ if(active()||now()<repeatAt||!orion.combat.validTarget(victim))return false; attempts++; repeatAt=now()+10; reason=why; target=victim.m_20148_(); original=orion.m_20182_(); moved=false; long t=System.nanoTime(); backups=search(victim); long dt=System.nanoTime()-t; searchNanos+=dt; maxSearchNanos=Math.max(maxSearchNanos,dt); if(backups.isEmpty()){failed++;report(victim,null,"no_safe_destination",-1,dt);target=null;return false;} start=now(); orion.m_21573_().m_26573_(); orion.m_20256_(Vec3.f_82478_); orion.combat.pauseForShift(); orion.shiftStart(start); OrionNetwork.send(level(),new OrionNetwork.Event(level().m_46472_().m_135782_(),4,++sequence,orion.m_20148_(),start,original,backups.get(0).position,Float.floatToIntBits(orion.m_146908_()),DURATION)); report(victim,backups.get(0),"preparing",-1,dt); return true; }
    /**
     * Returns true while the shift continues; a target change or the boss's death cancels it at
     * once. Navigation and velocity are cleared every tick to hold the boss still. At MOVE_TICK
     * the backups are re-validated in score order, since the world may have changed since the
     * search. The first that passes is taken, with a yaw recomputed for the combat's current
     * skill, and all rotation fields are set to it. Event type 5 reuses the sequence, with the new
     * and original positions swapped.
     */
    public boolean tick(LivingEntity victim){ if(!active())return false; if(!targetValid(victim)||!orion.m_6084_()){cancel();return false;} orion.m_21573_().m_26573_(); orion.m_20256_(Vec3.f_82478_); long a=now()-start; if(!moved&&a>=MOVE_TICK){Candidate c=null; for(Candidate b:backups){ String w=validate(victim,b.position,false); if(w==null){c=new Candidate(b.position,yaw(victim,b.position,orion.combat.skill),b.score);break;}} if(c==null){failed++;report(victim,null,"destination_changed",-1,0);cancel();return false;} orion.m_6021_(c.position.f_82479_,c.position.f_82480_,c.position.f_82481_); orion.m_20256_(Vec3.f_82478_); orion.f_19812_=true; orion.m_146922_(c.yaw); orion.f_19859_=c.yaw; orion.f_20883_=orion.f_20884_=c.yaw; orion.m_5616_(c.yaw); orion.f_20886_=c.yaw; orion.m_146867_(); moved=true; completed++; OrionNetwork.send(level(),new OrionNetwork.Event(level().m_46472_().m_135782_(),5,sequence,orion.m_20148_(),now(),c.position,original,Float.floatToIntBits(c.yaw),5)); report(victim,c,"moved",now(),0);} if(a>=DURATION){cancel();return false;} return true;}
    // Samples rings around the target, fanning out alternately to both sides of the direction away from it, and keeps the best-scored spots.
    private List<Candidate> search(LivingEntity victim){ rejects.clear();valid=0;examined=0; ArrayList<Candidate> out=new ArrayList<>(); Vec3 away=orion.m_20182_().m_82546_(victim.m_20182_()).m_82542_(1,0,1).m_82541_(); if(away.m_82556_()<.5)away=victim.m_20154_().m_82542_(-1,0,-1).m_82541_(); double base=Math.atan2(away.f_82481_,away.f_82479_); for(double radius:new double[]{18,15,21,12}) for(int i=0;i<24;i++){ double angle=base+(i==0?0:((i+1)/2*(i%2==1?1:-1))*Math.PI/12); examined++; double x=victim.m_20185_()+Math.cos(angle)*radius,z=victim.m_20189_()+Math.sin(angle)*radius; Vec3 p=surface(x,z); if(p==null)continue; String w=validate(victim,p,true); if(w!=null){reject(w);continue;} valid++; double clear=0; AABB box=box(p); for(Vec3 d:List.of(new Vec3(.75,0,0),new Vec3(-.75,0,0),new Vec3(0,0,.75),new Vec3(0,0,-.75))) if(loaded(box.m_82383_(d))&&level().m_45756_(orion,box.m_82383_(d))&&support(p.m_82549_(d)))clear++; Vec3 toward=p.m_82546_(victim.m_20182_()).m_82542_(1,0,1).m_82541_(); double back=-toward.m_82526_(victim.m_20154_().m_82542_(1,0,1).m_82541_()), flank=toward.m_82526_(away); double score=20-Math.abs(radius-18)*2-Math.abs(p.f_82480_-original.f_82480_)*4+clear*2+back*.8+flank*.6; out.add(new Candidate(p,yaw(victim,p,orion.combat.skill),score)); } out.sort(Comparator.comparingDouble(Candidate::score).reversed()); return List.copyOf(out.subList(0,Math.min(8,out.size())));}
    /**
     * Shifts the boss's current bounding box so that its position lands on p, giving the box the
     * body would occupy there.
     */
    private AABB box(Vec3 p){return orion.m_20191_().m_82383_(p.m_82546_(orion.m_20182_()));}
    /**
     * Collects block-collision tops in the column from three blocks below to two blocks above the
     * original height. For example, original y 64 scans blocks 61 to 66, and a top more than 2
     * away, such as 67, is counted as height_limit. The remaining heights are tried nearest to the
     * original first, and the first one with a loaded, collision-free, supported body is returned.
     */
    private Vec3 surface(double x,double z){ if(!level().m_46805_(BlockPos.m_274561_(x,original.f_82480_,z))){reject("chunk_unloaded");return null;} ArrayList<Double>y=new ArrayList<>(); for(int by=(int)Math.floor(original.f_82480_-3);by<=(int)Math.floor(original.f_82480_+2);by++){BlockPos b=BlockPos.m_274561_(x,by,z); var s=level().m_8055_(b); var shape=s.m_60812_(level(),b); if(shape.m_83281_())continue; double top=by+shape.m_83297_(Direction.Axis.Y); if(Math.abs(top-original.f_82480_)>2.000001) reject("height_limit"); else if(!y.contains(top))y.add(top);} y.sort(Comparator.comparingDouble(v->Math.abs(v-original.f_82480_))); for(double v:y){Vec3 p=new Vec3(x,v,z); if(!loaded(box(p))){reject("chunk_unloaded");continue;} if(level().m_45756_(orion,box(p))&&support(p))return p;} reject(y.isEmpty()?"no_support":"collision_or_incomplete_support"); return null;}
    /**
     * Converts the box's corners to chunk coordinates with floor division by 16 and requires every
     * chunk in that range; a box from x 15.5 to 16.5 needs chunks 0 and 1 along x.
     */
    private boolean loaded(AABB b){for(int x=(int)Math.floor(b.f_82288_/16),ex=(int)Math.floor(b.f_82291_/16);x<=ex;x++)for(int z=(int)Math.floor(b.f_82290_/16),ez=(int)Math.floor(b.f_82293_/16);z<=ez;z++)if(!level().m_7232_(x,z))return false;return true;}
    // Every point of a 3x3 grid under the body must rest on a safe block top at the given height.
    private boolean support(Vec3 p){double r=orion.m_20205_()*.46; for(double sx:new double[]{-r,0,r})for(double sz:new double[]{-r,0,r}){double fx=p.f_82479_+sx,fz=p.f_82481_+sz; BlockPos b=BlockPos.m_274561_(fx,p.f_82480_-.02,fz); var s=level().m_8055_(b); if(!level().m_46805_(b)||danger(b)||s.m_204336_(BlockTags.f_13035_))return false; boolean top=false; for(AABB part:s.m_60812_(level(),b).m_83299_())if(Math.abs(b.m_123342_()+part.f_82292_-p.f_82480_)<.035&&fx>=b.m_123341_()+part.f_82288_-.00001&&fx<=b.m_123341_()+part.f_82291_+.00001&&fz>=b.m_123343_()+part.f_82290_-.00001&&fz<=b.m_123343_()+part.f_82293_+.00001){top=true;break;} if(!top)return false;} return true;}
    /**
     * A block counts as hazardous if it holds any fluid, carries one block tag, is one of a fixed
     * set of blocks, or is either of two blocks whose CampfireBlock property is set.
     */
    private boolean danger(BlockPos b){var s=level().m_8055_(b); return !level().m_6425_(b).m_76178_()||s.m_204336_(BlockTags.f_13076_)||s.m_60713_(Blocks.f_50128_)||s.m_60713_(Blocks.f_152499_)||s.m_60713_(Blocks.f_50450_)||s.m_60713_(Blocks.f_50685_)||s.m_60713_(Blocks.f_50070_)||s.m_60713_(Blocks.f_152588_)||s.m_60713_(Blocks.f_50033_)||((s.m_60713_(Blocks.f_50683_)||s.m_60713_(Blocks.f_50684_))&&s.m_61143_(CampfireBlock.f_51227_));}
    /**
     * Returns the first failed rule as a reason string, or null when p is usable. The distance
     * rules run first. The horizontal gap to the target must be above 5 and at most 24 (a spot 18
     * east of the target gives 18), the jump from original must be between 6 and 26, and the
     * target must lie within attack range. World queries follow, and the ray casts come last: one
     * eye line and, for both skills, an eye-to-muzzle and a muzzle-to-target line, using the
     * socket offset turned by that skill's yaw.
     */
    public String validate(LivingEntity victim,Vec3 p,boolean search){double hx=p.f_82479_-victim.m_20185_(),hz=p.f_82481_-victim.m_20189_(),h=Math.sqrt(hx*hx+hz*hz); AABB box=box(p); if(h<=5.0||h>24.000001||OrionRange.distance(box,victim.m_20191_())<=5.0)return "distance_limit"; double moved=p.m_82554_(original); double maxRange=Math.min(OrionTuning.ATTACK_RANGE,orion.m_21133_(Attributes.f_22277_)); if(moved<6.0||moved>26.0||p.m_82554_(victim.m_20182_())>maxRange)return "shift_or_attack_range"; if(Math.abs(p.f_82480_-original.f_82480_)>2.000001||Math.abs(p.f_82480_-orion.m_20186_())>2.000001||Math.abs(p.f_82480_-victim.m_20186_())>2.000001)return "height_limit"; if(box.f_82289_<level().m_141937_()||box.f_82292_>level().m_151558_()||!level().m_6857_().m_61935_(box))return "world_limit"; if(!loaded(box.m_82400_(.25)))return "chunk_unloaded"; Vec3 center=orion.combat.arena.configured?orion.combat.arena.world(orion.combat.arena.center):orion.combat.arena.origin; if(p.m_82557_(center)>orion.combat.arena.radius*orion.combat.arena.radius||!BossCore.of(orion).combatContains(p))return "arena_limit"; if(!support(p))return "no_support"; if(!level().m_45756_(orion,box.m_82377_(.25,0,.25)))return "body_clearance"; if(!level().m_6249_(orion,box.m_82400_(.25),e->e.m_6084_()&&!e.m_5833_()&&(e instanceof LivingEntity||e.m_5829_())).isEmpty())return "entity_collision"; for(ServerPlayer p2:level().m_6907_())if(p2.m_6084_()&&!p2.m_5833_()&&!p2.m_7500_()&&OrionRange.distance(box,p2.m_20191_())<=5.0)return "other_player_too_close"; for(BlockPos b:BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_-.2,box.f_82289_-.1,box.f_82290_-.2),BlockPos.m_274561_(box.f_82291_+.2,box.f_82292_,box.f_82293_+.2)))if(danger(b))return "hazard"; Vec3 eye=p.m_82520_(0,orion.m_20192_(),0); if(!ray(eye,victim.m_146892_()))return "eye_line_blocked"; for(OrionTuning.Skill skill:List.of(OrionTuning.Skill.QUICK,OrionTuning.Skill.CHARGED)){ String clip=skill==OrionTuning.Skill.CHARGED?"Orion_Piercing_Draw":"Orion_Quick_Release"; double time=skill==OrionTuning.Skill.CHARGED?OrionTuning.CHARGED_RELEASE_SECONDS:OrionTuning.QUICK_RELEASE_SECONDS; OrionSocket.Sample s=OrionSocket.local(clip,time); Vec3 muzzle=p.m_82549_(s.position().m_82524_((float)-Math.toRadians(yaw(victim,p,skill)))); if(!ray(eye,muzzle)||!ray(muzzle,victim.m_20191_().m_82399_()))return "muzzle_line_blocked";} return null;}
    /**
     * Samples the segment every half block and fails if any sampled point's block is not loaded;
     * 10 blocks gives n = 20, so 21 points. The block clip, which ignores fluids, must then miss.
     */
    private boolean ray(Vec3 a,Vec3 b){int n=Math.max(1,(int)Math.ceil(a.m_82554_(b)*2)); for(int i=0;i<=n;i++)if(!level().m_46805_(BlockPos.m_274446_(a.m_165921_(b,i/(double)n))))return false; return level().m_45547_(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,orion)).m_6662_()==HitResult.Type.MISS;}
    // Body yaw that points the release direction of the skill's clip at the target.
    private float yaw(LivingEntity victim,Vec3 p,OrionTuning.Skill skill){ String clip=skill==OrionTuning.Skill.CHARGED?"Orion_Piercing_Draw":"Orion_Quick_Release"; Vec3 dir=OrionSocket.local(clip,skill==OrionTuning.Skill.CHARGED?OrionTuning.CHARGED_RELEASE_SECONDS:OrionTuning.QUICK_RELEASE_SECONDS).direction(); Vec3 d=victim.m_20182_().m_82546_(p); return (float)Math.toDegrees(Math.atan2(-d.f_82479_,d.f_82481_)-Math.atan2(-dir.f_82479_,dir.f_82481_));}
    /**
     * Besides general validity, the target must be the same entity the shift was requested for, so
     * a switch of target cancels the shift.
     */
    private boolean targetValid(LivingEntity l){return orion.combat.validTarget(l)&&l.m_20148_().equals(target);}
    /**
     * Both reason keys receive the trigger reason, and the two validity flags only record whether
     * a destination exists. With no candidate, horizontalDistance is -1 and the other distances
     * are 0. lastReport is replaced by an immutable copy, and the map is logged only when the
     * system property orion.shift.debug is true.
     */
    private void report(LivingEntity victim,Candidate c,String status,long tick,long time){LinkedHashMap<String,Object>r=new LinkedHashMap<>(); r.put("teleportTriggerReason",reason); r.put("dodgeFailureReason",reason); r.put("targetUUID",victim.m_20148_().toString()); r.put("originalPosition",List.of(original.f_82479_,original.f_82480_,original.f_82481_)); r.put("selectedDestination",c==null?List.of():List.of(c.position.f_82479_,c.position.f_82480_,c.position.f_82481_)); r.put("horizontalDistance",c==null?-1:Math.sqrt(Math.pow(c.position.f_82479_-victim.m_20185_(),2)+Math.pow(c.position.f_82481_-victim.m_20189_(),2))); r.put("shiftDistance",c==null?0:c.position.m_82554_(original)); r.put("heightDifference",c==null?0:c.position.f_82480_-original.f_82480_); r.put("candidateCount",examined); r.put("validCandidateCount",valid); r.put("lineOfSightValid",c!=null); r.put("collisionValid",c!=null); r.put("serverTeleportTick",tick); r.put("nextAttackEligibleTick",orion.combat.nextAttackEligibleTick()); r.put("animationState",active()?"Orion_Shadow_Shift overlay / "+orion.currentAnimation():orion.currentAnimation()); r.put("status",status); r.put("searchNanos",time); r.put("rejections",Map.copyOf(rejects)); lastReport=Map.copyOf(r); if(Boolean.getBoolean("orion.shift.debug"))LoggerFactory.getLogger("OrionShadowShift").info("ORION_SHIFT {}",r);}
}
