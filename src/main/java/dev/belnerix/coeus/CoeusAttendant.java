/*
 * A flying helper of the boss that appears at one of four portal spots around it and waits out a
 * birth delay. It then orbits the boss and, on command, strikes a target, or flies back to the
 * boss and removes itself on recall. Server ticks drive movement and report strikes and returns to
 * the boss's combat object. A synced tag carries timing and aim to clients, which only glide
 * toward positions sent by the server. configure must run to set owner, encounter, slot and birth
 * time.
 */
package dev.belnerix.coeus;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class CoeusAttendant extends Entity {
	private static final EntityDataAccessor<Integer>OWNER=SynchedEntityData.m_135353_(CoeusAttendant.class,EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<CompoundTag>VISUAL=SynchedEntityData.m_135353_(CoeusAttendant.class,EntityDataSerializers.f_135042_);
	/**
	 * BIRTH_TICKS gates ready, CAST_WINDUP delays the strike after a cast starts, and RETURN_TICKS
	 * is the length of the recall flight.
	 */
	public static final int BIRTH_TICKS=24,CAST_WINDUP=10,BEAM_TICKS=12,RETURN_TICKS=32;
	private UUID ownerId,encounter,targetId;
	private int slot;
	private long born,castAt=-1,beamAt=-1,returnAt=-1;
	private boolean fired;
	private Vec3 aim=Vec3.f_82478_,returnFrom=Vec3.f_82478_,clientDestination=Vec3.f_82478_,drift=Vec3.f_82478_;
	private float clientYaw,clientPitch;
	private int interpolationSteps;

	public CoeusAttendant(EntityType<? extends CoeusAttendant>type,Level level){
		super(type,level);
		this.f_19794_=true;
		this.m_20242_(true);
	}

	@Override
	protected void m_8097_(){
		f_19804_.m_135372_(OWNER,-1);
		f_19804_.m_135372_(VISUAL,new CompoundTag());
	}

	public void configure(CoeusEntity owner,int slot){
		ownerId=owner.m_20148_();
		encounter=owner.combat.id();
		this.slot=slot;
		born=m_9236_().m_46467_();
		f_19804_.m_135381_(OWNER,owner.m_19879_());
		m_146884_(portal(owner,slot));
		m_146922_(owner.m_146908_());
		publish();
	}

	public static Vec3 portal(CoeusEntity owner,int slot){
		// Slots sit 90 degrees apart, starting 45 degrees off the owner's facing, 4.6 blocks out
		// and 2.6 up. Only slot modulo 4 counts, so slot 5 shares slot 1's spot.
		double angle=Math.toRadians(-owner.m_146908_())+Math.PI/4.0+slot%4*Math.PI/2.0;
		return owner.m_20182_().m_82520_(Math.cos(angle)*4.6,2.6,Math.sin(angle)*4.6);
	}

	public CompoundTag visual(){
		return f_19804_.m_135370_(VISUAL);
	}

	public boolean returning(){
		return returnAt>=0L;
	}
	public boolean ready(){
		return !returning()&&m_9236_().m_46467_()-born>=BIRTH_TICKS;
	}

	private void publish(){
		CompoundTag tag=new CompoundTag();
		tag.m_128356_("Born",born);
		tag.m_128356_("Cast",castAt);
		tag.m_128356_("Beam",beamAt);
		tag.m_128356_("Return",returnAt);
		tag.m_128405_("Slot",slot);
		tag.m_128347_("AimX",aim.f_82479_);
		tag.m_128347_("AimY",aim.f_82480_);
		tag.m_128347_("AimZ",aim.f_82481_);
		f_19804_.m_135381_(VISUAL,tag);
	}

	public Vec3 palm(){
		return m_20182_().m_82549_(new Vec3(-0.63,2.2,0.9).m_82524_((float)Math.toRadians(-m_146908_())));
	}

	public void beginCast(LivingEntity target){
		// Ignored before birth ends, while returning, or while the last cast is under 24 ticks
		// old. The aim is published at once.
		if(!ready()||castAt>=0L&&m_9236_().m_46467_()-castAt<24L)return;
		targetId=target.m_20148_();
		castAt=m_9236_().m_46467_();
		fired=false;
		aim=target.m_20191_().m_82399_();
		face(aim);
		publish();
	}

	public void beginRecall(){
		if(returning())return;
		returnAt=m_9236_().m_46467_();
		returnFrom=m_20182_();
		targetId=null;
		beamAt=-1L;
		castAt=-1L;
		publish();
	}

	private void face(Vec3 point){
		Vec3 delta=point.m_82546_(m_20182_());
		// Turns at most 8 degrees per call. The atan2 angle runs from the X axis, and the
		// 90-degree offset matches the entity's yaw convention.
		m_146922_(Mth.m_14148_(m_146908_(),(float)Math.toDegrees(Math.atan2(delta.f_82481_,delta.f_82479_))-90F,8F));
	}

	@Override
	public void m_6453_(double x,double y,double z,float yaw,float pitch,int steps,boolean teleport){
		if(!m_9236_().f_46443_){
			super.m_6453_(x,y,z,yaw,pitch,steps,teleport);
			return;
		}
		clientDestination=new Vec3(x,y,z);
		clientYaw=yaw;
		clientPitch=pitch;
		interpolationSteps=Math.max(1,steps);
		// The client stores the target for clientTick to reach over at least one step. A jump of
		// more than 8 blocks (64 is 8 squared) snaps at once.
		if(m_20182_().m_82557_(clientDestination)>64){
			m_146884_(clientDestination);
			m_146922_(yaw);
			m_146926_(pitch);
			interpolationSteps=0;
		}
	}

	private void clientTick(){
		if(interpolationSteps>0){
			// Each step covers 1/steps of the remaining gap, so with 4 steps the fractions 1/4,
			// 1/3, 1/2 and 1 land exactly on the destination.
			double a=1/(double)interpolationSteps;
			m_146884_(m_20182_().m_165921_(clientDestination,a));
			m_146922_(m_146908_()+Mth.m_14177_(clientYaw-m_146908_())*(float)a);
			m_146926_(Mth.m_14179_((float)a,m_146909_(),clientPitch));
			interpolationSteps--;
		}
	}

	public int slot(){
		return slot;
	}

	public UUID encounter(){
		return encounter;
	}

	public CoeusEntity owner(){
		Entity e=m_9236_().m_6815_(f_19804_.m_135370_(OWNER));
		if(e instanceof CoeusEntity boss)return boss;
		// The synced id works on both sides; after loading it starts at -1, so the server falls
		// back to the saved UUID.
		return(m_9236_()instanceof ServerLevel level)&&ownerId!=null&&level.m_8791_(ownerId)instanceof CoeusEntity c?c:null;
	}

	@Override
	public boolean m_142391_(){
		return false;
	}

	@Override
	public void m_8119_(){
		super.m_8119_();
		if(m_9236_().f_46443_){
			clientTick();
			return;
		}
		CoeusEntity boss=owner();
		if(boss==null){
			// Without a live owner, the attendant waits 40 ticks before removing itself.
			if(f_19797_>40)m_146870_();
			return;
		}
		if(!boss.m_6084_()||!boss.combat.id().equals(encounter)||!boss.combat.ownsAttendant(this)){
			m_146870_();
			return;
		}
		f_19804_.m_135381_(OWNER,boss.m_19879_());
		long now=m_9236_().m_46467_();
		if(returning()){
			// Recall follows a smoothstep from returnFrom to 3.55 blocks above the boss, bowed
			// sideways at most 0.65 blocks. For example, t=0.5 gives smooth 0.5 with the full bow.
			double t=Math.min(1,(now-returnAt)/(double)RETURN_TICKS);
			double smooth=t*t*(3-2*t);
			Vec3 destination=boss.m_20182_().m_82520_(0,3.55,0);
			Vec3 tangent=destination.m_82546_(returnFrom).m_82537_(new Vec3(0,1,0)).m_82541_();
			m_146884_(returnFrom.m_165921_(destination,smooth).m_82549_(tangent.m_82490_(Math.sin(t*Math.PI)*0.65)));
			face(destination);
			if(t>=1){
				boss.combat.attendantReturned(this);
				m_146870_();
			}
			return;
		}
		if(now-born<BIRTH_TICKS)return;
		boolean casting=castAt>=0&&now-castAt<24L;
		// Slots orbit 2.3999632297 radians apart in phase, at radius 4 or 5.2 by slot parity, with
		// a slow vertical bob.
		double angle=now*0.009+slot*2.3999632297;
		double radius=4+slot%2*1.2;
		Vec3 goal=boss.m_20182_().m_82520_(Math.cos(angle)*radius,3.2+Math.sin(angle*0.7+slot)*0.65,Math.sin(angle)*radius);
		Vec3 wanted=goal.m_82546_(m_20182_()).m_82490_(casting?0.025:0.1);
		// The step is a tenth of the gap, or a fortieth while casting, and is capped at 0.2
		// blocks; drift then blends 22% toward it each tick.
		if(wanted.m_82556_()>0.04)wanted=wanted.m_82541_().m_82490_(0.2);
		drift=drift.m_165921_(wanted,0.22);
		m_146884_(m_20182_().m_82549_(drift));
		if(casting){
			Entity entity=targetId==null?null:((ServerLevel)m_9236_()).m_8791_(targetId);
			if(entity instanceof LivingEntity target&&target.m_6084_()&&!target.m_213877_()){
				if(!fired){
					aim=target.m_20191_().m_82399_();
					face(aim);
				}
				// Aim tracks the target until the windup ends, then freezes, and each cast strikes
				// once.
				if(!fired&&now-castAt>=CAST_WINDUP){
					fired=true;
					beamAt=now;
					publish();
					boss.combat.attendantStrike(this,target);
				}
			}
		}else if(boss.m_5448_()!=null){
			face(boss.m_5448_().m_146892_());
		}
	}

	@Override
	public boolean m_6097_(){
		return false;
	}
	@Override
	public boolean m_6087_(){
		return false;
	}
	@Override
	public boolean m_6469_(DamageSource source,float amount){
		return false;
	}

	@Override
	protected void m_7378_(CompoundTag tag){
		ownerId=tag.m_128403_("CoeusOwner")?tag.m_128342_("CoeusOwner"):null;
		encounter=tag.m_128403_("CoeusEncounter")?tag.m_128342_("CoeusEncounter"):null;
		slot=Math.max(0,tag.m_128451_("CoeusSlot"));
	}

	@Override
	protected void m_7380_(CompoundTag tag){
		if(ownerId!=null)tag.m_128362_("CoeusOwner",ownerId);
		if(encounter!=null)tag.m_128362_("CoeusEncounter",encounter);
		tag.m_128405_("CoeusSlot",slot);
	}

	@Override
	public Packet<ClientGamePacketListener>m_5654_(){
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
