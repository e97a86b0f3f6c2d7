/*
 * Builds the stat summary lines shown for mythic weapons and removes the game's own main-hand
 * modifier lines once that summary covers them. The helper value() replays the stack's main-hand
 * modifiers over the player's base value, and basics() and extras() format those results into two
 * translatable lines. Before fold() drops anything, stripNative() checks that every modifier on
 * the stack is one the summary can show.
 */
package dev.belnerix.narrative;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.ModItems;
import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.brazen.BrazenTooltip;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.titan.TitanTooltip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeMod;

public final class MythicAttributeText{
	/**
	 * The six attributes the summary can stand in for: the three with fallbacks in basics() and
	 * the three in extras().
	 */
	private static final Set<Attribute> REPRESENTED=Set.of(Attributes.f_22281_,Attributes.f_22283_,Attributes.f_22284_,Attributes.f_22285_,Attributes.f_22276_,ForgeMod.ENTITY_REACH.get());

	public static boolean weapon(ItemStack item){return item.m_41720_() instanceof AchillesSpearItem||item.m_41720_() instanceof AresGauntletItem||item.m_150930_(ModItems.IMAGINATION_KILLER_EX.get());}

	// Applies the stack's main-hand modifiers to the player's base value (or the fallback) in vanilla operation order.
	private static double value(ItemStack item,Player player,Attribute attribute,double fallback){
		// If the stack has no modifiers for the attribute, the loops below add nothing and the
		// result is just the base or fallback.
		Collection<AttributeModifier> mods=item.m_41638_(EquipmentSlot.MAINHAND).get(attribute);
		double base=player==null||player.m_21051_(attribute)==null?fallback:player.m_21051_(attribute).m_22115_();
		for(AttributeModifier modifier:mods)if(modifier.m_22217_()==AttributeModifier.Operation.ADDITION)base+=modifier.m_22218_();
		// Additions go into base first, so MULTIPLY_BASE scales the added amount too. With
		// fallback 1, +5, ×0.5 base and ×0.2 total, the steps are 6, then 9, then 10.8.
		double value=base;
		for(AttributeModifier modifier:mods)if(modifier.m_22217_()==AttributeModifier.Operation.MULTIPLY_BASE)value+=base*modifier.m_22218_();
		for(AttributeModifier modifier:mods)if(modifier.m_22217_()==AttributeModifier.Operation.MULTIPLY_TOTAL)value*=1+modifier.m_22218_();
		return value;
	}

	private static String number(double amount){return BrazenTooltip.number(amount);}

	public static Component basics(ItemStack item,Player player){
		// Only the first value is passed through TitanTooltip.red, and only when the stack's Titan
		// forge level is above zero.
		return Component.m_237110_("tooltip.belnerix.mythic.weapon_stats",TitanForgeLevel.level(item)>0?TitanTooltip.red(number(value(item,player,Attributes.f_22281_,1))):number(value(item,player,Attributes.f_22281_,1)),number(value(item,player,Attributes.f_22283_,4)),number(value(item,player,ForgeMod.ENTITY_REACH.get(),3)));
	}

	/**
	 * The base is worked out again here so the difference removes the player's own value and
	 * leaves the stack's contribution. With base 20 and value 24 this gives "+4", and a difference
	 * of zero still gets "+".
	 */
	private static String bonus(ItemStack item,Player player,Attribute attribute,double fallback){
		double base=player==null||player.m_21051_(attribute)==null?fallback:player.m_21051_(attribute).m_22115_();
		double amount=value(item,player,attribute,fallback)-base;
		return(amount>=0?"+":"")+number(amount);
	}

	public static Component extras(ItemStack item,Player player){
		return Component.m_237110_("tooltip.belnerix.mythic.ex_stats",bonus(item,player,Attributes.f_22284_,0),bonus(item,player,Attributes.f_22276_,20),bonus(item,player,Attributes.f_22285_,0));
	}

	// True when the vanilla modifier lines are fully covered by the mythic summary and can be hidden.
	public static boolean stripNative(ItemStack item){
		// An AttributeModifiers entry in the stack's tag makes it return false, as do items
		// outside weapon().
		if(!weapon(item)||item.m_41782_()&&item.m_41783_().m_128441_("AttributeModifiers"))return false;
		var modifiers=item.m_41638_(EquipmentSlot.MAINHAND);
		// Only the IMAGINATION_KILLER_EX item may carry all six attributes; the other weapons may
		// carry only the three shown by basics().
		var expected=item.m_150930_(ModItems.IMAGINATION_KILLER_EX.get())?REPRESENTED:Set.of(Attributes.f_22281_,Attributes.f_22283_,ForgeMod.ENTITY_REACH.get());
		if(!expected.containsAll(modifiers.keySet()))return false;
		// Modifiers on the three basics attributes may use any operation, but the other attributes
		// must use ADDITION only.
		return modifiers.entries().stream().allMatch(entry->entry.getKey()==Attributes.f_22281_||entry.getKey()==Attributes.f_22283_||entry.getKey()==ForgeMod.ENTITY_REACH.get()||entry.getValue().m_22217_()==AttributeModifier.Operation.ADDITION);
	}

	private static boolean key(Component line,String key){
		// Walks the whole sibling tree depth-first, so a key nested in an appended child still
		// counts.
		if(line.m_214077_() instanceof TranslatableContents text&&text.m_237508_().equals(key))return true;
		for(Component child:line.m_7360_())if(key(child,key))return true;
		return false;
	}

	private static boolean attribute(Component line){
		if(line.m_214077_()instanceof TranslatableContents text&&text.m_237508_().startsWith("attribute.modifier."))return true;
		for(Component child:line.m_7360_())if(attribute(child))return true;
		return false;
	}

	private static boolean formattedAttribute(Component line){
		// Matches a translatable line with exactly two arguments whose second argument contains
		// the key of a represented attribute.
		if(line.m_214077_()instanceof TranslatableContents text&&text.m_237523_().length==2&&text.m_237523_()[1]instanceof Component value&&REPRESENTED.stream().anyMatch(attribute->key(value,attribute.m_22087_())))return true;
		for(Component child:line.m_7360_())if(formattedAttribute(child))return true;
		return false;
	}

	public static void fold(ItemStack item,List<Component> lines){fold(item,lines,false);}

	// Drops the main-hand modifier header and the attribute lines that follow it.
	public static void fold(ItemStack item,List<Component> lines,boolean learnedEx){
		if(!stripNative(item))return;
		ArrayList<Component> kept=new ArrayList<>();
		// Becomes true on the header line and stays true while the following lines are blank or
		// attribute lines; the first other line resets it and is kept.
		boolean inMain=false;
		for(Component line:lines){
			if(key(line,"item.modifiers.mainhand")){inMain=true;continue;}
			if(inMain&&(line.getString().isBlank()||attribute(line)||learnedEx&&formattedAttribute(line)))continue;
			inMain=false;
			kept.add(line);
		}
		// The caller's list is rebuilt in place rather than replaced, so its reference stays
		// valid. When stripNative() fails, the list is left untouched.
		lines.clear();
		lines.addAll(kept);
	}

	private MythicAttributeText(){}
}
