/*
 * Applies mob effects for one battle and keeps a record of what the entity had before. clear can
 * then remove only the effects that still match what was applied and restore the earlier instance
 * with its remaining time. Records live in the entity's persistent data under one compound, keyed
 * by battle UUID plus effect id, so each battle and effect is tracked separately.
 */
package dev.belnerix.coeus;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class CoeusAfflictions {
	private static final String KEY="belnerix:coeus_effect_sources";

	/**
	 * An effect counts as ours only if its amplifier equals the recorded one, it is not endless,
	 * and its duration plus now lands within 2 ticks of the recorded expiry. For example, expiry
	 * 1000 at now 900 matches any duration from 98 to 102.
	 */
	private static boolean ours(MobEffectInstance effect,CompoundTag record,long now){
		return effect!=null&&effect.m_19564_()==record.m_128451_("AppliedAmplifier")&&!effect.m_267577_()&&Math.abs(effect.m_19557_()+now-record.m_128454_("AppliedExpiry"))<=2L;
	}

	public static void apply(LivingEntity entity,UUID battle,MobEffect type,int duration,int amplifier){
		long now=entity.m_20194_().m_129783_().m_46467_();
		String key=battle+"/"+ForgeRegistries.MOB_EFFECTS.getKey(type);
		CompoundTag root=entity.getPersistentData().m_128469_(KEY);
		CompoundTag record=root.m_128469_(key);
		MobEffectInstance current=entity.m_21124_(type);
		// A fresh record starts when none exists or the present effect no longer matches, and it
		// captures that effect as Previous. While ours still holds, the old Previous is kept, so a
		// second application does not save our own effect as the original.
		if(record.m_128456_()||!ours(current,record,now)){
			record=new CompoundTag();
			if(current!=null){
				record.m_128365_("Previous",current.m_19555_(new CompoundTag()));
				record.m_128356_("PreviousExpiry",current.m_267577_()?Long.MAX_VALUE:now+current.m_19557_());
			}
		}
		record.m_128362_("Battle",battle);
		record.m_128359_("Effect",ForgeRegistries.MOB_EFFECTS.getKey(type).toString());
		// A refused effect leaves the stored record untouched.
		if(!entity.m_7292_(new MobEffectInstance(type,duration,amplifier,false,true,true)))return;
		MobEffectInstance applied=entity.m_21124_(type);
		if(applied==null)return;
		record.m_128405_("AppliedAmplifier",applied.m_19564_());
		record.m_128356_("AppliedExpiry",now+applied.m_19557_());
		root.m_128365_(key,record);
		entity.getPersistentData().m_128365_(KEY,root);
	}

	public static void clear(LivingEntity entity,UUID battle){
		long now=entity.m_20194_().m_129783_().m_46467_();
		CompoundTag root=entity.getPersistentData().m_128469_(KEY);
		for(String key:List.copyOf(root.m_128431_())){
			CompoundTag record=root.m_128469_(key);
			// A null battle clears every record; otherwise records of other battles are skipped
			// and kept.
			if(battle!=null&&(!record.m_128403_("Battle")||!battle.equals(record.m_128342_("Battle"))))continue;
			ResourceLocation id=ResourceLocation.m_135820_(record.m_128461_("Effect"));
			MobEffect type=id==null?null:ForgeRegistries.MOB_EFFECTS.getValue(id);
			if(type!=null&&ours(entity.m_21124_(type),record,now)){
				entity.m_21195_(type);
				long left=record.m_128454_("PreviousExpiry")-now;
				MobEffectInstance previous=MobEffectInstance.m_19560_(record.m_128469_("Previous"));
				if(previous!=null&&(previous.m_267577_()||left>0L)){
					CompoundTag saved=record.m_128469_("Previous").m_6426_();
					// The earlier effect comes back with only its remaining time, clamped to int
					// range, or -1 if it was endless. Records are dropped even when the effect was
					// no longer ours.
					saved.m_128405_("Duration",previous.m_267577_()?-1:(int)Math.min(Integer.MAX_VALUE,left));
					MobEffectInstance restore=MobEffectInstance.m_19560_(saved);
					if(restore!=null)entity.m_7292_(restore);
				}
			}
			root.m_128473_(key);
		}
		if(root.m_128456_())entity.getPersistentData().m_128473_(KEY);
		else entity.getPersistentData().m_128365_(KEY,root);
	}

	private CoeusAfflictions(){}
}
