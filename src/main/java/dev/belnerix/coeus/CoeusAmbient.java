/*
 * Runs the boss's idle behaviour as a four-pose cycle: reading while standing, sitting down,
 * observing while seated, then rising. An observer is rescanned every 60 to 120 ticks, and a seat
 * attempt follows a random delay of 500 to 900 ticks. Each pose or observer change calls publish,
 * so visual can write the pose name and observer id, or -1 when there is none.
 */
package dev.belnerix.coeus;

import dev.belnerix.bosscore.BossCore;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class CoeusAmbient {
	private final CoeusEntity owner;

	private enum Pose{STANDING,SITTING_DOWN,SEATED,RISING}

	private Pose pose=Pose.STANDING;
	private long changed,nextScan,nextSeat,standAt;
	private LivingEntity observer;

	CoeusAmbient(CoeusEntity owner){
		this.owner=owner;
	}

	private long now(){
		return owner.m_9236_().m_46467_();
	}

	private boolean valid(LivingEntity entity){
		// 324 is 18 squared, so candidates must also be within 18 blocks and pass the remaining
		// checks.
		return entity!=null&&entity!=owner&&entity.m_6084_()&&!entity.m_213877_()&&!entity.m_5833_()&&owner.m_20280_(entity)<324.0&&owner.m_142582_(entity);
	}

	public void tick(){
		if(owner.m_21525_())return;
		if(nextSeat==0L)nextSeat=now()+500L+owner.m_217043_().m_188503_(401);
		owner.m_6710_(null);
		if(!valid(observer))observer=null;
		if(now()>=nextScan){
			nextScan=now()+60L+owner.m_217043_().m_188503_(61);
			List<LivingEntity> nearby=owner.m_9236_().m_6443_(LivingEntity.class,owner.m_20191_().m_82400_(18.0),this::valid);
			nearby.sort(Comparator.comparingDouble(owner::m_20280_));
			// Picks at random among the up to three closest candidates.
			observer=nearby.isEmpty()?null:nearby.get(owner.m_217043_().m_188503_(Math.min(3,nearby.size())));
			owner.publish();
		}
		switch(pose){
			case STANDING->{
				boolean walking=BossCore.idle(owner);
				owner.animate(walking?"ambient_read_walk":"ambient_read",true);
				if(!walking&&observer!=null)owner.face(observer.m_20182_(),1.2F);
				// Sitting needs the seat timer elapsed, no walking, an observer and the remaining
				// position checks. The seated pose then lasts 120 to 200 ticks, ending sooner if
				// the observer is lost.
				if(now()>=nextSeat&&!walking&&observer!=null&&owner.m_20096_()&&!owner.m_20072_()&&owner.m_9236_().m_45756_(owner,owner.m_20191_().m_82377_(0.5,0.0,0.5))){
					pose=Pose.SITTING_DOWN;
					changed=now();
					standAt=now()+120L+owner.m_217043_().m_188503_(81);
					owner.m_21573_().m_26573_();
					owner.animate("ambient_sit_down",false);
					owner.publish();
				}
			}
			case SITTING_DOWN->{
				owner.m_21573_().m_26573_();
				if(now()-changed>=14L){
					pose=Pose.SEATED;
					owner.animate("ambient_observe",true);
					owner.publish();
				}
			}
			case SEATED->{
				owner.m_21573_().m_26573_();
				if(now()>=standAt||observer==null){
					pose=Pose.RISING;
					changed=now();
					owner.animate("ambient_rise",false);
					owner.publish();
				}
			}
			case RISING->{
				owner.m_21573_().m_26573_();
				if(now()-changed>=20L){
					pose=Pose.STANDING;
					nextSeat=now()+500L+owner.m_217043_().m_188503_(401);
					owner.animate("ambient_read",true);
					owner.publish();
				}
			}
		}
	}

	/**
	 * Reports whether a rise is needed: always when seated, and while sitting down only from 8
	 * ticks into the 14-tick transition. It resets to standing, and zeroing nextSeat makes the
	 * next tick roll a new delay.
	 */
	public boolean interrupt(){
		boolean rise=pose==Pose.SEATED||pose==Pose.SITTING_DOWN&&now()-changed>=8L;
		pose=Pose.STANDING;
		observer=null;
		nextSeat=0L;
		return rise;
	}

	public void visual(CompoundTag tag){
		tag.m_128359_("AmbientPose",pose.name());
		tag.m_128405_("AmbientTarget",observer==null?-1:observer.m_19879_());
	}
}
