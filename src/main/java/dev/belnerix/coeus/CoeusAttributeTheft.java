/*
 * Helpers for draining attributes. ceiling caps a value, modifier keeps one additive penalty per
 * UUID at minus the loss, and valueWithout and multiplier recompute an attribute from its
 * modifiers.
 */
package dev.belnerix.coeus;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class CoeusAttributeTheft {
	public static double ceiling(double actual,double reference,double loss,double minimum){
		double cap=Math.max(minimum,reference-Math.max(0D,loss));
		// The cap is reference minus loss but never below minimum, and a non-finite actual yields
		// the cap. For example, reference 20, loss 6 and minimum 4 give a cap of 14, so 18 becomes
		// 14.
		return Double.isFinite(actual)?Math.min(actual,cap):cap;
	}

	public static void modifier(LivingEntity target,Attribute type,UUID id,double loss,String name){
		AttributeInstance instance=target.m_21051_(type);
		if(instance==null)return;
		AttributeModifier old=instance.m_22111_(id);
		double amount=-Math.max(0D,loss);
		// An unchanged amount skips the swap, and a zero loss only removes the old modifier.
		if(old!=null&&old.m_22218_()==amount)return;
		if(old!=null)instance.m_22120_(id);
		if(amount<0D)instance.m_22118_(new AttributeModifier(id,name,amount,AttributeModifier.Operation.ADDITION));
	}

	public static double valueWithout(AttributeInstance instance,UUID... excluded){
		if(instance==null)return 0D;
		double base=instance.m_22115_();
		for(AttributeModifier m:instance.m_22104_(AttributeModifier.Operation.ADDITION))
			if(!Arrays.asList(excluded).contains(m.m_22209_()))base+=m.m_22218_();
		// Adds first, then base multipliers, then total multipliers, skipping excluded UUIDs. For
		// example, base 10 with +2, +50% base and +10% total gives 12, 18, then 19.8.
		double value=base;
		for(AttributeModifier m:instance.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE))
			if(!Arrays.asList(excluded).contains(m.m_22209_()))value+=base*m.m_22218_();
		for(AttributeModifier m:instance.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL))
			if(!Arrays.asList(excluded).contains(m.m_22209_()))value*=1+m.m_22218_();
		return value;
	}

	public static double multiplier(AttributeInstance instance){
		double factor=1D;
		if(instance==null)return factor;
		for(AttributeModifier m:instance.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE))factor+=m.m_22218_();
		for(AttributeModifier m:instance.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL))factor*=1+m.m_22218_();
		// Falls back to 1 when the product is non-finite or not positive.
		return Double.isFinite(factor)&&factor>0D?factor:1D;
	}

	private CoeusAttributeTheft(){}
}
