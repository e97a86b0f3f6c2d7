/*
 * Chooses tooltip colours and decorations for an item from a rank. palette() derives the rank and
 * colours once per call, and numberColor(), bookend() and baseName() each call it again to get
 * them. numbers() re-emits a component run by run, recolouring numbers and numerals. name()
 * unwraps the Titan name decoration, restyles the plain name, and wraps it again.
 */
package dev.belnerix.narrative;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.sacred.SacredRegistry;
import dev.belnerix.titan.TitanTooltip;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

public final class MythicTooltipStyle{
	public record Palette(int rank,int accent,int body,int muted){}
	public static final String NUMBER_MARKER="belnerix:mechanic_number";
	// Numbers (optionally signed, with decimals or percent) and Roman numerals I to X.
	private static final Pattern NUMBER=Pattern.compile("[+-]?\\d+(?:[.,]\\d+)*(?:%|％)?|(?<![A-Za-z])(?:VIII|VII|III|VI|IV|II|IX|V|I|X)(?![A-Za-z])");

	public static Palette palette(ItemStack item){
		// A Divine forge level above zero fixes the rank at 3 whatever the rarity; otherwise
		// COMMON gives 0, UNCOMMON 1, RARE 2, EPIC 4, and any other rarity 2.
		int forge=DivineForgeProgress.level(item),rank=forge>0?3:switch(item.m_41791_()){case COMMON->0;case UNCOMMON->1;case RARE->2;case EPIC->4;default->2;};
		boolean pinnacle=item.m_150930_(ModItems.IMAGINATION_KILLER_EX.get())||item.m_150930_(SacredRegistry.OMPHALOS);
		boolean furnaceV=item.m_150930_(BrazenModule.CORE.get())&&CoreData.level(item)==5;
		if(pinnacle||furnaceV)rank=5;
		int accent=switch(rank){case 0->0xaab7b9;case 1->0xa9c5b7;case 2->0x9dbfde;case 3->0xd8b581;default->0xf2d28c;};
		// Overrides apply in order, so a forge accent replaces the rank accent, and a pinnacle or
		// level-5 core accent replaces both.
		if(forge>0)accent=forge==1?0xc5a17a:forge==2?0xd8b581:0xe9c99a;
		if(pinnacle)accent=0xd4c1ef;else if(furnaceV)accent=0xffe1a0;
		// Body and muted colours only switch between two sets, with rank 3 as the threshold.
		return new Palette(rank,accent,rank>=3?0xe3d8c4:0xc7d0d7,rank>=3?0xb4a590:0x94a7b1);
	}

	public static int numberColor(ItemStack item){
		Palette palette=palette(item);
		return switch(palette.rank()){case 0->0x91ccd1;case 1->0x96e2ba;case 2->0x8fd7ff;case 3->0xffd59a;case 4->0xffcc66;default->item.m_150930_(BrazenModule.CORE.get())?0xffe58a:0xe3b5ff;};
	}

	// Recolours numbers in the text and tags them with the marker insertion; flavor and ruby runs are left as they are.
	public static Component numbers(ItemStack item,Component text){
		MutableComponent result=Component.m_237119_();
		int color=numberColor(item);
		// Visiting from the empty style gives each run its full style. Returning empty keeps the
		// visitor going, so every run is copied.
		text.m_7451_((style,part)->{
			if("belnerix:tooltip_flavor".equals(style.m_131189_())||"belnerix:titan_ruby".equals(style.m_131189_())){result.m_7220_(Component.m_237113_(part).m_130948_(style));return java.util.Optional.empty();}
			Matcher matcher=NUMBER.matcher(part);
			int cursor=0;
			// In "+12.5% over IV rounds", both "+12.5%" and "IV" get the colour and the marker.
			// The lookarounds stop "IVY" or "VIVID" from matching inside words.
			while(matcher.find()){
				if(matcher.start()>cursor)result.m_7220_(Component.m_237113_(part.substring(cursor,matcher.start())).m_130948_(style));
				result.m_7220_(Component.m_237113_(matcher.group()).m_130948_(style.m_178520_(color).m_131138_(NUMBER_MARKER)));
				cursor=matcher.end();
			}
			if(cursor<part.length())result.m_7220_(Component.m_237113_(part.substring(cursor)).m_130948_(style));
			return java.util.Optional.empty();
		},Style.f_131099_);
		return result;
	}

	public static Component bookend(ItemStack item,String title,boolean closing){
		Palette palette=palette(item);
		// Ranks 0 and 1 get no ornament, so the title is emitted bare.
		String ornament=palette.rank()>=4?"✦":palette.rank()==3?"◆":palette.rank()==2?"◇":"";
		MutableComponent component=Component.m_237113_((ornament.isEmpty()?"":ornament+" ")+title+(ornament.isEmpty()?"":" "+ornament));
		return component.m_130938_(style->style.m_178520_(closing?palette.muted():palette.accent()).m_131155_(true).m_131136_(!closing&&palette.rank()>=3));
	}

	public static Component name(ItemStack item,Component name){return TitanTooltip.name(item,baseName(item,TitanTooltip.unname(item,name)));}

	private static Component baseName(ItemStack item,Component name){
		// Stacks for which m_41788_ is true keep the given name untouched.
		if(item.m_41788_())return name;
		Palette palette=palette(item);
		if(palette.rank()<3)return name.m_6881_().m_130938_(style->style.m_178520_(palette.accent()).m_131136_(palette.rank()>=2));
		// High ranks get a per-character gradient that glows towards the middle of the name.
		int[] cps=name.getString().codePoints().toArray();
		MutableComponent out=Component.m_237119_();
		for(int index=0;index<cps.length;index++){
			// The name is split by code point so surrogate pairs stay whole. A one-character name
			// gets t=0, so g=0 and it shows the plain accent.
			double t=cps.length<2?0:index/(double)(cps.length-1);
			double g=Math.sin(t*Math.PI)*(palette.rank()>=4?0.75:0.30);
			// Each channel moves linearly from the accent towards 0xfff1d0. For a five-letter
			// rank-5 pinnacle name, the middle letter has g=0.75, so red becomes
			// 212×0.25+255×0.75, which truncates to 244.
			int fr=palette.accent(),to=0xfff1d0,r=(int)(((fr>>16)&255)*(1-g)+((to>>16)&255)*g),gr=(int)(((fr>>8)&255)*(1-g)+((to>>8)&255)*g),b=(int)((fr&255)*(1-g)+(to&255)*g);
			out.m_7220_(Component.m_237113_(new String(Character.toChars(cps[index]))).m_130938_(style->style.m_178520_(r<<16|gr<<8|b).m_131136_(true)));
		}
		return out;
	}

	private MythicTooltipStyle(){}
}
